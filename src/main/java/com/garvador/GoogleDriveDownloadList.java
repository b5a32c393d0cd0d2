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
        try (InputStream in = is; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
    }
}
