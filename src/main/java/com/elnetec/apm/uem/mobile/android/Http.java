package com.elnetec.apm.uem.mobile.android;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

import com.elnetec.apm.uem.mobile.android.util.Utility;

import static com.elnetec.apm.uem.mobile.android.util.Utility.zlogD;
import static com.elnetec.apm.uem.mobile.android.util.Utility.zlogE;

/**
 * Sends the agent's requests synchronously on the calling thread through AdkHttpClient. The answer
 * goes to the response handler, which passes it to the event loop as a Message whose Bundle holds
 * RESPONSE (the body, never null), RESPONSE_SUCCESS and RESPONSE_ID.
 */
class Http {
    private static final String TAG = "GmHttp";

    /**
     * Placeholder in the common segment that is replaced by the send time in epoch ms.
     */
    private static final String TS_NOW = "__tsNow__";

    private static final String BOUNDARY = "----GmCrashBoundary7MA4YWxkTrZu0gW";

    /**
     * Cookie sent with premium requests (AdkHttpClient adds it when it is set).
     */
    static String CookieString = null;

    private final ResponseHandler<String> responseHandler;

    /**
     * @param responseHandler from getResponseHandlerInstance, or null when the answer is not needed
     */
    Http(ResponseHandler<String> responseHandler) {
        this.responseHandler = responseHandler;
    }

    /**
     * @param handler the event loop's handler; when it is null or no longer runs, the answer is
     *                parsed on the sending thread
     * @param id      the row id of the request's first event, or Core's id for a state request
     */
    static ResponseHandler<String> getResponseHandlerInstance(Handler handler, long id) {
        return new MessageResponseHandler(handler, id);
    }

    /**
     * Sends a GET. The url may already end with "key=", for example "...?info="; each parameter
     * whose key ends the url adds only its value, any other one adds "&key=value". Values are
     * percent-encoded where needed (values that are already encoded stay as they are), then
     * urlSfx is added.
     *
     * @param headers   extra request headers, may be null
     * @param userAgent User-Agent header, may be null
     */
    void performGet(String url, Map<String, List<String>> headers, String userAgent, Map<String, String> params, String urlSfx) {
        StringBuilder sb = new StringBuilder(url);
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                String key = param.getKey() + "=";
                String value = encodeQueryValue(param.getValue());
                if (sb.toString().endsWith(key)) {
                    sb.append(value);
                }
                else {
                    sb.append(sb.indexOf("?") < 0 ? '?' : '&').append(key).append(value);
                }
            }
        }
        if (urlSfx != null) {
            sb.append(urlSfx);
        }
        String requestUrl = sb.toString().replace(TS_NOW, String.valueOf(System.currentTimeMillis()));

        if (Global.DEBUG)
            zlogD(TAG, "H01GET " + requestUrl);
        AdkHttpClient client = new AdkHttpClient(Global.bGHttps, Global.mKeyStore);
        answer(client.execGet(requestUrl, withUserAgent(headers, userAgent)));
    }

    /**
     * Sends a multipart/form-data POST with one text part per parameter and the file as part
     * "crash".
     */
    void performPostFile(String url, Map<String, String> params, String filePath) {
        byte[] body;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (params != null) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    write(out, "--" + BOUNDARY + "\r\n");
                    write(out, "Content-Disposition: form-data; name=\"" + param.getKey() + "\"\r\n");
                    write(out, "Content-Type: text/plain; charset=UTF-8\r\n\r\n");
                    write(out, param.getValue() == null ? "" : param.getValue());
                    write(out, "\r\n");
                }
            }
            File file = new File(filePath);
            write(out, "--" + BOUNDARY + "\r\n");
            write(out, "Content-Disposition: form-data; name=\"crash\"; filename=\"" + file.getName() + "\"\r\n");
            write(out, "Content-Type: application/zip\r\n\r\n");
            InputStream in = new FileInputStream(file);
            try {
                out.write(Utility.readStream(in));
            }
            finally {
                in.close();
            }
            write(out, "\r\n--" + BOUNDARY + "--\r\n");
            body = out.toByteArray();
        }
        catch (IOException e) {
            zlogE(TAG, "H02cannot read " + filePath, e);
            return;
        }

        Map<String, List<String>> headers = new HashMap<String, List<String>>();
        List<String> contentType = new ArrayList<String>();
        contentType.add("multipart/form-data; boundary=" + BOUNDARY);
        headers.put("Content-Type", contentType);
        if (Global.DEBUG)
            zlogD(TAG, "H03POST " + url + " " + body.length + " bytes");
        AdkHttpClient client = new AdkHttpClient(Global.bGHttps, Global.mKeyStore);
        answer(client.execPost(url, headers, body));
    }

    /**
     * A failed request sets Global.bGCommIoErr; the answer then goes to the response handler.
     */
    private void answer(AdkHttpClient.AdkResponse response) {
        boolean success = response != null && response.getCode() >= 200 && response.getCode() < 300;
        String body = "";
        if (response != null && response.getBody() != null) {
            try {
                body = new String(response.getBody(), "UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                body = new String(response.getBody());
            }
        }
        if (!success) {
            Global.bGCommIoErr = true;
            zlogE(TAG, "H04request failed: " + response);
        }
        if (responseHandler instanceof MessageResponseHandler) {
            ((MessageResponseHandler) responseHandler).answer(success, body);
        }
    }

    private static Map<String, List<String>> withUserAgent(Map<String, List<String>> headers, String userAgent) {
        if (userAgent == null) {
            return headers;
        }
        Map<String, List<String>> all = new HashMap<String, List<String>>();
        if (headers != null) {
            all.putAll(headers);
        }
        List<String> value = new ArrayList<String>();
        value.add(userAgent);
        all.put("User-Agent", value);
        return all;
    }

    /**
     * Percent-encodes every character that may not stand in a query value. Unreserved characters,
     * '%' (of an existing escape), '+' and the sub-delimiters ':' '@' '/' '?' stay.
     */
    private static String encodeQueryValue(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        byte[] bytes;
        try {
            bytes = value.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            bytes = value.getBytes();
        }
        for (byte b : bytes) {
            int c = b & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || "-._~%+:@/?".indexOf(c) >= 0) {
                sb.append((char) c);
            }
            else {
                sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
            }
        }
        return sb.toString();
    }

    private static void write(ByteArrayOutputStream out, String s) throws IOException {
        out.write(s.getBytes("UTF-8"));
    }

    /**
     * Hands an answer to the event loop, or parses it at once when there is no running loop.
     */
    private static class MessageResponseHandler implements ResponseHandler<String> {
        private final Handler handler;
        private final long id;

        MessageResponseHandler(Handler handler, long id) {
            this.handler = handler;
            this.id = id;
        }

        @Override
        public String handleResponse(HttpResponse response) throws IOException {
            int code = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            String body = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
            return answer(code >= 200 && code < 300, body);
        }

        String answer(boolean success, String body) {
            boolean delivered = false;
            if (handler != null) {
                Message msg = handler.obtainMessage();
                Bundle data = new Bundle();
                data.putString("RESPONSE", body);
                data.putBoolean("RESPONSE_SUCCESS", success);
                data.putLong("RESPONSE_ID", id);
                msg.setData(data);
                delivered = handler.sendMessage(msg);
            }
            if (!delivered) {
                Core.parseResults(body, id, success);
            }
            return body;
        }
    }
}
