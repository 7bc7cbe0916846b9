/*
 * Sends XML request bodies by HTTP POST and parses the XML reply into an Element tree. The static
 * addRequestItems helpers append item/var/value fragments to a shared StringBuffer, which callers
 * use to build the request body. loadData writes the body, maps error statuses to exceptions and
 * then feeds the response to the parser line by line. It returns the first completed element.
 */
package telnolor.licence.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.ws.http.HTTPException;

import telnolor.xml.DomBuilderHandler;
import telnolor.xml.Element;
import telnolor.xml.SimpleParser;
import telnolor.xml.SingletonFactory;

public class DataLoader {

    private static final Logger log = Logger.getLogger(DataLoader.class.getCanonicalName());

    /**
     * The connect timeout is 15000 ms, and the read timeout set below is five times that, 75000
     * ms.
     */
    private static final int timeoutMillis = (int) TimeUnit.SECONDS.toMillis(15);

    private SimpleParser parser = SingletonFactory.getParserInstance();

    /**
     * Always writes the var item, even for a null or empty list. Each value is nested as its own
     * <item> using its toString form.
     */
    public static <T> void addRequestItems(StringBuffer sb, String var, List<T> values) {
        sb.append("<item><var>").append(var).append("</var>");
        sb.append("<value>");
        if (values != null && !values.isEmpty()) {
            for (Object o : values) {
                sb.append("<item>").append(o).append("</item>");
            }
        }
        sb.append("</value></item>");
    }

    /**
     * Writes nothing for a null or empty map; otherwise each entry becomes a separate top-level
     * item.
     */
    public static <K,V> void addRequestItems(StringBuffer sb, Map<K, V> values) {
        if (values != null && !values.isEmpty()) {
            for (Map.Entry<K, V> entry : values.entrySet()) {
                sb.append("<item><var>").append(entry.getKey()).append("</var>");
                sb.append("<value>").append(entry.getValue()).append("</value></item>");
            }
        }
    }

    public Element loadData(String urlStr, String data) throws TooManyRequestsHTTPException, GeneralSecurityException,
            IOException, HTTPException {
        URL url = new URL(urlStr);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setDoOutput(true);
        urlConnection.setRequestMethod("POST");
        urlConnection.setConnectTimeout(timeoutMillis);
        urlConnection.setReadTimeout(timeoutMillis * 5);
        urlConnection.setRequestProperty("Accept", "*/*");
        urlConnection.setRequestProperty("Content-Type", "application/xml");
        urlConnection.setRequestProperty("Content-Length", String.valueOf(data.length()));
        OutputStream out = urlConnection.getOutputStream();
        if (log.isLoggable(Level.FINEST)) {
            log.log(Level.FINEST, "Sending data: {0} to url: {1}", new Object[]{data, url});
        }
        out.write(data.getBytes());
        out.flush();
        int responseCode = urlConnection.getResponseCode();
        // A 2xx status reads the normal response body; any other status reads the error stream.
        InputStream is = responseCode / 100 == 2 ? urlConnection.getInputStream() : urlConnection.getErrorStream();
        // A 429 with a numeric Retry-After throws with that many seconds, and a non-numeric header
        // makes parseInt throw NumberFormatException. A 429 without the header does not throw: its
        // error body is parsed and returned like a success.
        if (responseCode == 429) {
            String retryAfter = urlConnection.getHeaderField("Retry-After");
            if (retryAfter != null && !retryAfter.isEmpty()) {
                int retrySeconds = Integer.parseInt(retryAfter);
                throw new TooManyRequestsHTTPException(responseCode, retrySeconds);
            }
        }
        else if (responseCode / 100 != 2) {
            throw new HTTPException(responseCode);
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        DomBuilderHandler handler = new DomBuilderHandler();
        // The same handler keeps its state across parse calls, so an element split over several
        // lines still completes. Line breaks are dropped both from sb and from the parser input.
        while ((line = reader.readLine()) != null) {
            sb.append(line);
            parser.parse(handler, line.toCharArray(), 0, line.length());
        }
        reader.close();

        // Takes only the first fully parsed element, or null if nothing completed; any further
        // elements are ignored.
        Element e = handler.getParsedElements().poll();
                log.log(Level.FINEST, "Retrieved data from server, response: {0}, (parsed): {1}, sb: {2} ",
                        new Object[]{responseCode, e, sb});
        return e;
    }

}
