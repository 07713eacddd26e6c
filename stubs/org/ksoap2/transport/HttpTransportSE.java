// Stand-in for ksoap2-android's org.ksoap2.transport.HttpTransportSE: POSTs the envelope's SOAP 1.1
// request over HttpURLConnection (Content-Type text/xml, SOAPAction header) and reads the response
// into the envelope (bodyIn). reset() aborts a call in flight from another thread.
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.ksoap2.SoapEnvelope;

public class HttpTransportSE {
    /** Connect and read timeout in ms, as ksoap2's default. */
    private static final int DEFAULT_TIMEOUT = 20000;

    private final String url;
    /**
     * debug is never read in this stub, so no request or response dumps are kept, unlike ksoap2,
     * whose transport records requestDump and responseDump when it is set.
     */
    public boolean debug;

    private HttpURLConnection connection;
    private boolean aborted;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException {
        if (soapAction == null) {
            soapAction = "\"\"";
        }
        byte[] request = envelope.write().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        synchronized (this) {
            if (aborted) {
                throw new IOException("Call aborted");
            }
            connection = c;
        }
        try {
            c.setConnectTimeout(DEFAULT_TIMEOUT);
            c.setReadTimeout(DEFAULT_TIMEOUT);
            c.setUseCaches(false);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("User-Agent", "ksoap2-android/2.6.0+");
            c.setRequestProperty("SOAPAction", soapAction);
            c.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            c.setRequestProperty("Connection", "close");
            c.setFixedLengthStreamingMode(request.length);
            OutputStream os = c.getOutputStream();
            os.write(request);
            os.close();

            int status = c.getResponseCode();
            InputStream is = status >= 400 ? c.getErrorStream() : c.getInputStream();
            byte[] response = is == null ? new byte[0] : readAll(is);
            // A SOAP 1.1 fault comes with status 500; any other failure status is an error.
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_INTERNAL_ERROR) {
                throw new IOException("HTTP request failed, HTTP status: " + status);
            }
            try {
                envelope.parse(new ByteArrayInputStream(response));
            } catch (IOException e) {
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP request failed, HTTP status: " + status, e);
                }
                throw e;
            }
        } catch (IOException e) {
            synchronized (this) {
                if (aborted) {
                    throw new IOException("Call aborted", e);
                }
            }
            throw e;
        } finally {
            synchronized (this) {
                connection = null;
            }
            c.disconnect();
        }
    }

    /** Aborts the call in flight (and any later call on this transport). */
    public void reset() {
        HttpURLConnection c;
        synchronized (this) {
            aborted = true;
            c = connection;
        }
        if (c != null) {
            c.disconnect();
        }
    }

    private static byte[] readAll(InputStream is) throws IOException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
            return bos.toByteArray();
        } finally {
            is.close();
        }
    }
}
