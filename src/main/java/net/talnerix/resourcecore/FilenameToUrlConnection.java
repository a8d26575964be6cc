/*
 * Turns a URI into a configured HttpURLConnection and hands it to the receiver without reading
 * from it. A failure to build the URL or to open the connection is wrapped in a ReceiverException.
 */
package net.talnerix.resourcecore;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.logging.Logger;

public class FilenameToUrlConnection implements ResourceSource<HttpURLConnection, URI> {
    private static final String TAG = FilenameToUrlConnection.class.getName();
    private static final Logger log = Logger.getLogger(TAG);
    /**
     * Sent as the User-Agent header on each connection this source opens.
     */
    private String agent;

    public FilenameToUrlConnection(String agent) {
        this.agent = agent;
    }

    @Override
    public void getResource(URI urlName, RequestData requestData,
                            Receiver<HttpURLConnection> receiver) {

        log.info("Opening " + urlName);

        HttpURLConnection conn;
        try {
            // openConnection does not connect yet. The cast requires a URI whose scheme yields an
            // HTTP connection.
            conn = (HttpURLConnection) urlName.toURL().openConnection();
            conn.setRequestProperty("User-Agent", agent);
            conn.setRequestProperty("Cookie", "ckps_d=m");
            // The RequestData cache flag also controls whether the connection may use a cached
            // response.
            conn.setUseCaches(requestData.isCache());
            receiver.receive(conn);
        } catch (MalformedURLException e) {
            receiver.error(new ReceiverException(e));
        } catch (IOException e) {
            receiver.error(new ReceiverException(e));
        }
    }
}
