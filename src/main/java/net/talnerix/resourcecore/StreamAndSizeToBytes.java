package net.talnerix.resourcecore;

import java.io.IOException;
import java.io.InputStream;

public class StreamAndSizeToBytes extends SimpleResource<byte[], StreamAndSize> {

    /**
     * With size -1 it reads only what available() reports. Otherwise it reads exactly `size`
     * bytes.
     */
    public static byte[] readBytes(InputStream inputStream, int size)
            throws IOException {
        byte[] bytes;
        if (size == -1) {
            // Unknown size: grow the buffer by whatever is currently available.
            bytes = null;
            int pos = 0;
            int available;
            // Each pass grows the buffer by what is available. For example, 100 then 50 bytes
            // grows it to 100, then to 150 with the first 100 copied over. The loop stops once
            // available() reports 0.
            while ((available = inputStream.available()) > 0) {
                long next = pos + available;
                if (bytes == null) {
                    bytes = new byte[(int) next];
                } else {
                    byte[] enlarged = new byte[(int) next];
                    System.arraycopy(bytes, 0, enlarged, 0, pos);
                    bytes = enlarged;
                }
                int length = inputStream.read(bytes, pos, available);
                // In this branch a short read counts as failure.
                if (length < available) {
                    throw new IOException("Error reading stream");
                }
                pos += length;
            }
            // Nothing was available at all.
            if (bytes == null) {
                throw new IOException("No data");
            }
        } else {
            bytes = new byte[size];
            int pos = 0;
            // read() may return fewer bytes than asked, so it loops. A negative result means the
            // stream ended early.
            while (size > 0) {
                int res = inputStream.read(bytes, pos, size);
                if (res < 0)
                    throw new IOException("Error reading data");
                pos += res;
                size -= res;
            }
        }
        return bytes;
    }

    @Override
    public byte[] get(StreamAndSize streamAndSize, RequestData requestData)
            throws ReceiverException {
        // The canceller is registered only while reading. The finally block removes it and
        // completes the task whether reading succeeds or throws.
        SimpleCanceller simpleCanceller = new SimpleCanceller();
        requestData.addCanceller(simpleCanceller);
        String uid = getClass().getName();
        ProgressTask progressTask = requestData.beginProgressTask(uid, "Downloading");
        try {
            return readBytes(streamAndSize.getInputStream(), streamAndSize.getSize());
        } catch (IOException e) {
            throw new ReceiverException(e);
        } finally {
            requestData.complete(progressTask);
            requestData.removeCanceller(simpleCanceller);
        }
    }
}
