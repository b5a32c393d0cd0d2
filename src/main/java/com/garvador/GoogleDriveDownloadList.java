package com.garvador;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Saves what the cloud screens download. */
public class GoogleDriveDownloadList {

    /** Copies the stream into file, replacing it, and closes both. */
    static void writeToFile(File file, InputStream is) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = is.read(buffer)) > 0; ) out.write(buffer, 0, n);
        } finally {
            out.close();
            is.close();
        }
    }
}
