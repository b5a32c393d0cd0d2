/*
 * Holds a single process-wide DbxClientV2 in a static field. init creates it on its first call
 * only and ignores tokens passed on later calls. getClient throws IllegalStateException until init
 * has run, so every caller must call init first.
 */
package com.garvador.dropboxnew;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;

public class DropboxClientFactory {

    private static DbxClientV2 sDbxClient;

    public static void init(String accessToken) {
        if (sDbxClient == null) {
            DbxRequestConfig.Builder builder = DbxRequestConfig.newBuilder("personal finance");
            // With the system property "dropbox.folder" set, a folder on this machine stands in for Dropbox.
            if (System.getProperty("dropbox.folder") != null)
                builder.withHttpRequestor(new DropboxFolderRequestor(new java.io.File(System.getProperty("dropbox.folder"))));
            DbxRequestConfig requestConfig = builder.build();
            // The client is bound to the token from the first init call for the life of the
            // process.
            sDbxClient = new DbxClientV2(requestConfig, accessToken);
        }
    }

    public static DbxClientV2 getClient() {
        if (sDbxClient == null) {
            throw new IllegalStateException("Client not initialized.");
        }
        return sDbxClient;
    }

}
