package net.talnerix.resourcecore;

import java.io.IOException;
import java.io.InputStream;

public class StreamAndSizeToBytes extends SimpleResource<byte[], StreamAndSize> {

    /**
     * With size -1 it reads until the stream ends. Otherwise it reads exactly `size` bytes.
     */
    public static byte[] readBytes(InputStream inputStream, int size)
            throws IOException {
        byte[] bytes;
        if (size == -1) {
            // Unknown size: the buffer starts at what is available and doubles whenever it
            // fills. available() may report 0 before all data has arrived, so the loop stops only
            // at the end of the stream.
            bytes = new byte[Math.max(inputStream.available(), 8192)];
            int pos = 0;
            int length;
            while ((length = inputStream.read(bytes, pos, bytes.length - pos)) >= 0) {
                pos += length;
                if (pos == bytes.length) {
                    byte[] enlarged = new byte[pos * 2];
                    System.arraycopy(bytes, 0, enlarged, 0, pos);
                    bytes = enlarged;
                }
            }
            // Nothing came at all.
            if (pos == 0) {
                throw new IOException("No data");
            }
            byte[] read = new byte[pos];
            System.arraycopy(bytes, 0, read, 0, pos);
            bytes = read;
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
        // The canceller is registered only while reading. The finally block closes the stream,
        // removes the canceller and completes the task whether reading succeeds or throws.
        SimpleCanceller simpleCanceller = new SimpleCanceller();
        requestData.addCanceller(simpleCanceller);
        String uid = getClass().getName();
        ProgressTask progressTask = requestData.beginProgressTask(uid, "Downloading");
        try {
            return readBytes(streamAndSize.getInputStream(), streamAndSize.getSize());
        } catch (IOException e) {
            throw new ReceiverException(e);
        } finally {
            try {
                streamAndSize.getInputStream().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            requestData.complete(progressTask);
            requestData.removeCanceller(simpleCanceller);
        }
    }
}
