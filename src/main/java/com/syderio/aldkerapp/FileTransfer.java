package com.syderio.aldkerapp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Copies the body of an HTTP response to a file, reporting its progress to a {@link TransferCallback}.
 */
final class FileTransfer {

    /** Receives the size and the progress of a transfer. */
    interface TransferCallback {
        /** The number of bytes between two calls to onProgress. */
        int getProgressInterval();

        /** Returns true to stop the transfer. */
        boolean onProgress(long bytes);

        void onTotalBytes(long length);
    }

    private FileTransfer() {
    }

    /**
     * Downloads fromUri into the file "to". A response whose MIME type is in unacceptableMimeTypes
     * is refused, and a refused, failed or stopped transfer leaves no file behind.
     */
    static void transfer(String fromUri, File to, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         TransferCallback callback) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        boolean complete = false;
        try {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            final String contentType = connection.getContentType();
            // "text/html; charset=utf-8" is compared as "text/html"
            final String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase();
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType))
                throw new IOException("Unacceptable MIME type " + mimeType + " from " + fromUri);
            callback.onTotalBytes(connection.getContentLengthLong());

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                final byte[] buffer = new byte[8192];
                long bytes = 0;
                long nextProgress = callback.getProgressInterval();
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (bytes >= nextProgress) {
                        if (callback.onProgress(bytes))
                            return;
                        nextProgress = bytes + callback.getProgressInterval();
                    }
                }
            }
            complete = true;
        } finally {
            connection.disconnect();
            if (!complete)
                //noinspection ResultOfMethodCallIgnored
                to.delete();
        }
    }
}
