/*
 * Reads a whole stream as text, line by line, reporting progress when the size is known, and
 * returns the text with each line ended by a newline. An empty result is an error. Socket timeouts
 * become NoInternetException, and other I/O failures become ReceiverException.
 */
package net.talnerix.resourcecore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;

public class StreamAndSizeToString extends SimpleResource<String, StreamAndSize> {
    private final String charsetName;

    public StreamAndSizeToString(String charsetName) {
        this.charsetName = charsetName;
    }

    @Override
    public String get(StreamAndSize source, RequestData requestData) throws ReceiverException {
        ProgressTask progressTask = requestData.beginProgressTask(getClass().getName(), "Downloading");
        try {
            StringBuilder sb = new StringBuilder();
            int size = source.getSize();
            InputStream inputStream = source.getInputStream();
            java.io.Reader r;
            // A null charset uses the platform default. An unknown charset name throws an
            // IOException subclass, which is reported as ReceiverException.
            if (charsetName == null) {
                r = new InputStreamReader(inputStream);
            } else {
                r = new InputStreamReader(inputStream, charsetName);
            }

            BufferedReader rd = new BufferedReader(r, 8192 * 4);
            for (String line; (line = rd.readLine()) != null; ) {
                // Progress is the number of characters gathered so far over size, measured before
                // the current line is added; 250 characters against a size of 1000 report 0.25.
                if (size != -1) {
                    requestData.update(progressTask, sb.length() / (float) size,
                            "Reading " + sb.length() + "/" + size);
                }
                // readLine drops the original line endings, so CRLF input comes back with plain
                // newlines, and the last line also gets a newline.
                sb.append(line).append("\n");
            }
            r.close();
            // The length is 0 only when no lines were read at all.
            if (sb.length() == 0) {
                throw new ReceiverException("Empty response received");
            }

            return sb.toString();
        } catch (SocketTimeoutException e) {
            throw new NoInternetException(e);
        } catch (IOException e) {
            throw new ReceiverException(e);
        } finally {
            // Closes the stream and completes the task on every path.
            try {
                source.getInputStream().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            requestData.complete(progressTask);
        }
    }

}
