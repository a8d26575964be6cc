/*
 * Pairs an input stream with its expected length, where the readers treat a size of -1 as unknown.
 * A null stream is rejected at construction, but the size is stored unchecked.
 */
package net.talnerix.resourcecore;

import java.io.InputStream;

public class StreamAndSize {
    private InputStream inputStream;
    private int size;

    public StreamAndSize(InputStream inputStream, int size) {
        if (inputStream == null) {
            throw new IllegalArgumentException("Null inputStream supplied");
        }

        this.inputStream = inputStream;
        this.size = size;
    }

    public int getSize() {
        return size;
    }

    public InputStream getInputStream() {
        return inputStream;
    }
}
