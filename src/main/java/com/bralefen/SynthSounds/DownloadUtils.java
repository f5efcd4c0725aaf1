/*
 * Streams a URL's body to a file through a temporary file, after checking the HTTP status and MIME
 * type, and reports the total size and progress to a listener that can stop the transfer. download
 * is the only public method, and ProgressListener is its callback: it is asked for the step size
 * on each read and told of progress only when at least that many bytes have arrived since the last
 * report.
 */
package com.bralefen.SynthSounds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URI into a file, reporting its size and progress to a {@link ProgressListener}.
 */
public final class DownloadUtils {
    public interface ProgressListener {
        int getProgressStepBytes();

        void setTotalBytes(long totalBytes);

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long progressBytes);
    }

    /**
     * No instances; only the static method is used.
     */
    private DownloadUtils() {
    }

    /**
     * The body is written to a ".part" file beside the destination, which takes its place only
     * when the download completes; a failed or stopped download leaves the destination as it was.
     */
    public static void download(final String fromUri, final File destinationFile, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final ProgressListener listener) throws IOException {
        final URLConnection connection = new URL(fromUri).openConnection();
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        final File partFile = new File(destinationFile.getPath() + ".part");
        try {
            if (connection instanceof HttpURLConnection) {
                final int code = ((HttpURLConnection) connection).getResponseCode();
                // Any status outside 200 to 299, such as 404 or 304, ends the download before the
                // body is read.
                if (code < 200 || code > 299) {
                    throw new IOException("HTTP " + code + " for " + fromUri);
                }
            }
            final String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters after ';' are dropped and case is folded, so "Text/HTML;
                // charset=utf-8" is matched as "text/html".
                final String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable MIME type " + mimeType + " for " + fromUri);
                }
            }
            // An unknown length, given as -1, is reported as 0.
            listener.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                final byte[] buffer = new byte[8192];
                long progress = 0;
                long reported = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progress += count;
                    // With a 100000-byte step and a 250000-byte body read in 8192-byte chunks,
                    // reports fire at 106496 and 212992 bytes, and the closing report below gives
                    // 250000.
                    if (progress - reported >= listener.getProgressStepBytes()) {
                        reported = progress;
                        if (listener.onProgress(progress)) {
                            // Returning here, before the rename, lets finally delete the part
                            // file, so a stopped download leaves no file behind.
                            return;
                        }
                    }
                }
                // The closing report gives the final count unless the loop just reported it, and
                // an empty body still gets one report of 0.
                if ((progress == 0 || progress != reported) && listener.onProgress(progress)) {
                    return;
                }
            }
            if (!partFile.renameTo(destinationFile)) {
                throw new IOException("Unable to write " + destinationFile);
            }
        } finally {
            // After a successful rename the part file no longer exists, so this removes only what
            // a failed or stopped download left.
            partFile.delete();
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }
}
