/*
 * Builds one-shot HTTP calls: create() fixes the URL, addParam and setJsonBody shape the body,
 * then request() POSTs it and returns the UTF-8 response text, or downloadFile() GETs the URL into
 * a file. Both calls go through open() for the 10 s connect and 20 s read timeouts and
 * checkedStream() for the status check, and both move bytes with copy() in 8 KiB chunks. Params
 * live in an insertion-ordered map, so fields are sent in the order they were first added. Adding
 * a name a second time replaces its value but keeps its first position.
 */
package com.lantelor.supervpn.util;

import com.lantelor.supervpn.exception.HttpException;
import com.lantelor.supervpn.exception.UnauthorizedException;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A small HTTP client: POST requests with form or JSON bodies, and GET downloads into a file.
 */
public class HttpClientWrapper {
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 20000;

    private final String url;
    private final Map<String, String> params = new LinkedHashMap<>();
    private boolean jsonBody = false;

    private HttpClientWrapper(String url) {
        this.url = url;
    }

    public static HttpClientWrapper create(String url) {
        return new HttpClientWrapper(url);
    }

    public void addParam(String name, String value) {
        // A null value becomes "", so neither URLEncoder nor JSONObject sees null; addParam("a",
        // null) sends "a=" in a form body.
        params.put(name, value == null ? "" : value);
    }

    /** true: the params go as one JSON object; false: form-encoded. */
    public void setJsonBody(boolean jsonBody) {
        this.jsonBody = jsonBody;
    }

    /**
     * POSTs the params and returns the body. 401 throws UnauthorizedException, any other failure
     * HttpException.
     */
    public String request() {
        HttpURLConnection conn = null;
        try {
            // The body is encoded before the connection opens, so an encoding failure leaves conn
            // null and the finally block has nothing to disconnect.
            byte[] body = encodeBody();
            conn = open();
            conn.setRequestMethod("POST");
            // Without setDoOutput(true), getOutputStream() would refuse to give a stream for the
            // body.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", jsonBody ? "application/json; charset=utf-8"
                    : "application/x-www-form-urlencoded; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(body);
            // Closing the stream ends the body before getResponseCode() in checkedStream reads the
            // reply.
            out.close();
            InputStream in = checkedStream(conn);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // With a null listener, copy never checks for a cancel, so here it always reads to the
            // end.
            copy(in, buffer, null, 0);
            return buffer.toString("UTF-8");
        } catch (IOException e) {
            throw new HttpException();
        } finally {
            // The disconnect runs on success and on every throw.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * GETs the URL into the file, reporting progress as it goes. Returns false once the listener
     * is cancelled, true when the file is whole; a failure throws HttpException.
     */
    public boolean downloadFile(File file, ProgressListener listener) {
        HttpURLConnection conn = null;
        try {
            conn = open();
            InputStream in = checkedStream(conn);
            // The mkdirs result is ignored; if the directory cannot be made, FileOutputStream
            // throws FileNotFoundException, which becomes HttpException.
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            OutputStream out = new FileOutputStream(file);
            try {
                // getContentLength() is -1 when the server sends no length, and copy then reports
                // the bytes done as the total. On a cancel this returns false, and the bytes
                // written so far stay in the file.
                return copy(in, out, listener, conn.getContentLength());
            } finally {
                // The file stream is closed whether copy returns true, returns false or throws.
                out.close();
            }
        } catch (IOException e) {
            throw new HttpException();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private HttpURLConnection open() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        return conn;
    }

    private byte[] encodeBody() throws IOException {
        if (jsonBody) {
            // In JSON mode every value is a string, so params a→"1" give {"a":"1"}.
            return new JSONObject(params).toString().getBytes("UTF-8");
        }
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // '&' goes only between pairs: a→"1", b→"x y" encode to "a=1&b=x+y".
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        return form.toString().getBytes("UTF-8");
    }

    private static InputStream checkedStream(HttpURLConnection conn) throws IOException {
        int code = conn.getResponseCode();
        // 401 is tested before the range check so it gets its own exception type.
        if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
            throw new UnauthorizedException();
        }
        // Any code outside 200–299, for example 404 or 500, ends the call with no body read.
        if (code < 200 || code >= 300) {
            throw new HttpException();
        }
        return conn.getInputStream();
    }

    private static boolean copy(InputStream in, OutputStream out, ProgressListener listener, int total) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int done = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                // The cancel is checked after each read and before the write, so the chunk just
                // read is dropped.
                if (listener != null && listener.isCancelled()) {
                    return false;
                }
                out.write(buffer, 0, n);
                done += n;
                if (listener != null) {
                    // With no known length, total equals done, so three 8192-byte reads report
                    // (8192, 8192), (16384, 16384) and (24576, 24576).
                    listener.onProgress(done, total > 0 ? total : done);
                }
            }
            return true;
        } finally {
            // The input is closed on every exit, including a cancel.
            in.close();
        }
    }

    /**
     * Receives downloadFile's progress once per chunk, on the thread that runs downloadFile, and
     * is polled for a cancel before each write.
     */
    public interface ProgressListener {
        void onProgress(int progress, int total);

        boolean isCancelled();
    }
}
