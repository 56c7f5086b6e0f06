/*
 * Runs one HTTP request on an AsyncTask background thread and reports the outcome to a Callback on
 * the main thread. doInBackground calls sendRequest, which opens the connection and applies
 * headers. For POST it writes the first execute argument as the body, then connects and reads the
 * status and the body. sendRequest hands responseCode, responseBody and error to onPostExecute
 * through fields. onPostExecute calls onSuccess for 200 or 304 and onError otherwise, while
 * onCancelled forwards a cancellation. As with any AsyncTask, one instance executes only once.
 */
package jp.obnotia.vamp.log;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Map;

public final class HttpUrlConnectionTask extends AsyncTask<String, Void, Boolean> {
    private String url = "";
    private Callback listener = null;
    /**
     * Stays -1 if no status was received, for example when the connection fails before
     * getResponseCode.
     */
    private int responseCode = -1;
    private String method = "GET";
    private Map<String, String> headers;

    /**
     * Holds the last failure recorded; a later step overwrites an earlier one.
     */
    private Exception error;

    public interface Callback {
        void onSuccess(int responseCode, String responseBody);

        void onError(Exception e, int responseCode, String responseBody);

        void onCancelled();
    }

    /**
     * Stays null when no body was read.
     */
    private String responseBody;

    /**
     * The method is compared case-sensitively with "POST". Any other value, "post" included,
     * leaves the default GET, since the method is only set in the POST branch.
     */
    public HttpUrlConnectionTask(String url, String method, Callback listener, Map<String, String> httpHeaders) {
        this.url = url;
        this.method = method;
        this.listener = listener;
        this.headers = httpHeaders;
    }

    public HttpUrlConnectionTask(String url, Callback listener) {
        this(url, "GET", listener, null);
    }

    public HttpUrlConnectionTask(String url, Callback listener, Map<String, String> httpHeaders) {
        this(url, "GET", listener, httpHeaders);
    }

    /**
     * データ取得
     */
    private Boolean sendRequest(String... params) {
        // Becomes true only for a 200 or 304 status.
        boolean result = false;

        HttpURLConnection urlconn = null;
        InputStream in = null;

        try {
            URL url = new URL(this.url);

            urlconn = (HttpURLConnection) url.openConnection();
            applyHeaders(urlconn);

            if (this.method.equals("POST")) {
                BufferedOutputStream outStream = null;
                String body = "";
                // With no execute arguments, an empty body is still sent.
                if (params.length > 0) {
                    // ボディ作成
                    body = params[0];
                }

                try {
                    urlconn.setRequestMethod("POST");
                } catch (ProtocolException e) {
                    error = new Exception("Failed to set the request method to HttpUrlConnection.");
                }

                // postデータあり書き込みモード
                urlconn.setDoInput(true);
                // getOutputStream needs doOutput to be true.
                urlconn.setDoOutput(true);

                try {
                    outStream = new BufferedOutputStream(urlconn.getOutputStream());
                    // getBytes() uses the platform default charset.
                    outStream.write(body.getBytes());
                    outStream.flush();
                } catch (Exception e) {
                    error = new Exception("Failed to set the request body to HttpUrlConnection.");
                } finally {
                    if (outStream != null) {
                        try {
                            outStream.close();
                        } catch (IOException e) {
                            error = new Exception("Failed to close HttpUrlConnection.");
                        }
                    }
                }
            }

            // Each of the connect and read waits is 5000 ms.
            urlconn.setConnectTimeout(5000);
            urlconn.setReadTimeout(5000);

            new StringBuilder("url=").append(this.url)
                    .append(" method=").append(this.method)
                    .append(" httpHeaders=").append(this.headers)
            ;
            AppLogger.flush();

            urlconn.connect();

            // Blocks until the status line arrives, sending the request if connect has not already
            // done so.
            responseCode = urlconn.getResponseCode();

            AppLogger.log("HTTP response code:" + responseCode);

            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                    in = new BufferedInputStream(urlconn.getInputStream());
                    responseBody = readStream(in);
                    result = true;
                    break;

                // A 304 counts as success, and whatever the input stream holds becomes the body.
                case HttpURLConnection.HTTP_NOT_MODIFIED:
                    in = new BufferedInputStream(urlconn.getInputStream());
                    responseBody = readStream(in);
                    result = true;
                    break;

                // For any other status, the server's error body is kept so it can be passed to
                // onError.
                default:
                    result = false;
                    in = new BufferedInputStream(urlconn.getErrorStream());
                    responseBody = readStream(in);
                    break;
            }

            // A failing status with no exception still gets an error, so onError never receives
            // null from this path.
            if (!result) {
                error = new Exception("Failed to HttpUrlConnection.");
            }

        } catch (IOException e) {
            // An IOException is reported with a generic message, while any other exception is
            // passed on as it is.
            e.getMessage();
            AppLogger.flush();
            error = new Exception("Failed to HttpUrlConnection.");
        } catch (Exception e) {
            e.getMessage();
            AppLogger.flush();
            error = e;
        } finally {
            if (urlconn != null) {
                urlconn.disconnect();
            }

            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.getMessage();
                    AppLogger.flush();
                    error = new Exception("Failed to close HttpUrlConnection.");
                }
            }
        }

        // Always non-null, which lets onPostExecute unbox it directly.
        return result;
    }

    /**
     * load
     *
     * @param in InputStream
     * @return String 取得した文字列
     * @throws IOException
     */
    private static String readStream(InputStream in) throws IOException {
        // Decodes with the platform default charset.
        InputStreamReader inReader = new InputStreamReader(in);
        StringBuilder result = new StringBuilder();
        // Reads in 1024-char chunks; for example, a 2500-char body is appended as 1024, 1024 and
        // 452.
        char[] text = new char[1024]; // 1KB
        int read;

        // read returns -1 at the end of the stream, which ends the loop.
        while ((read = inReader.read(text)) >= 0) {
            result.append(text, 0, read);
        }

        return result.toString();
    }

    private void applyHeaders(HttpURLConnection urlconn) {
        if (this.headers != null) {
            for (String name : this.headers.keySet()) {
                // addRequestProperty appends rather than replaces, so a header already present on
                // the connection gets a second value.
                urlconn.addRequestProperty(name, this.headers.get(name));
            }
        }
    }

    @Override
    protected final Boolean doInBackground(String... params) {
        return sendRequest(params);
    }

    @Override
    protected final void onCancelled() {
        // AsyncTask calls this instead of onPostExecute after a cancel, so a callback gets
        // onCancelled and neither of the other two.
        super.onCancelled();
        if (this.listener != null) {
            this.listener.onCancelled();
        }
    }

    @Override
    protected final void onPostExecute(Boolean result) {
        if (result) {
            if (this.listener != null) {
                this.listener.onSuccess(this.responseCode, this.responseBody);
            } else {
                AppLogger.log("HttpURLConnectionTask onSuccess");
            }
        } else {
            if (this.listener != null) {
                this.listener.onError(this.error, this.responseCode, this.responseBody);
            } else {
                AppLogger.log("HttpURLConnectionTask onFailed");
            }
        }
    }
}
