/*
 * Performs one HTTP GET or POST on an AsyncTask worker thread and hands the result to a Callback
 * on the UI thread. doInBackground runs doRequest, which configures an HttpURLConnection, sends
 * it, and fills an ArCoreHelper with the status, headers, content and body text, recording any
 * failure through reportError into the shared error field. onPostExecute then picks onSuccess or
 * onError from the Boolean result, and onCancelled forwards cancellation. setHeaders must be
 * called before execute, because headers are only read when the request is built.
 */
package jp.obnotia.vamp.network;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import jp.obnotia.vamp.ar.ArCoreHelper;
import jp.obnotia.vamp.log.AppLogger;

/**
 * Each instance is one AsyncTask run, so the response and error fields describe a single request.
 */
public final class HttpTask extends AsyncTask {
    private final int              connectTimeout;
    private final int              readTimeout;
    private       Callback         callback;
    private       String           method;
    private       URL              url;
    private       Map<String, String> headers;
    private       ArCoreHelper         response;
    private       Exception        error;
    private       int              defaultConnectTimeout;
    private       int              defaultReadTimeout;

    /**
     * Both timeouts are fixed at 5000 ms. The method string is compared exactly, so "post" in
     * lowercase is treated as neither POST nor GET.
     */
    public HttpTask(URL url, String method, Callback callback) {
        this.connectTimeout = 5000;
        this.readTimeout = 5000;
        this.callback = null;
        this.method = "GET";
        this.url = url;
        this.callback = callback;
        this.method = method;
        this.defaultConnectTimeout = this.connectTimeout;
        this.defaultReadTimeout = this.readTimeout;
    }

    /**
     * The raw Map is stored as given and is read on the worker thread. Changing it after execute
     * affects a request that is still running.
     */
    public final void setHeaders(Map headers) {
        this.headers = headers;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return this.doRequest();
    }

    /**
     * Returns true only for status 200 or 304. The first failure does not stop the method, so a
     * later reportError, such as one from a close in finally, replaces the stored error, and the
     * last one recorded wins.
     */
    private Boolean doRequest() {
        boolean succeeded = false;
        BufferedInputStream bufferedStream = null;
        InputStream inputStream = null;
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) this.url.openConnection();
            connection.setUseCaches(false);
            connection.setConnectTimeout(this.connectTimeout);
            connection.setReadTimeout(this.readTimeout);
            // Properties must be added before connect; each entry becomes one request header
            // through addRequestProperty.
            if (this.headers != null) {
                for (String key : this.headers.keySet()) {
                    connection.addRequestProperty(key, this.headers.get(key));
                }
            }

            // A method string other than "POST" or "GET" skips both branches and leaves
            // HttpURLConnection's default GET.
            if (this.method.equals("POST")) {
                try {
                    connection.setRequestMethod("POST");
                } catch (ProtocolException e) {
                    // The method keeps going after this error and still attempts the request.
                    this.reportError(new Exception("Failed to set the request method to HttpUrlConnection."));
                }

                connection.setDoInput(true);
                connection.setDoOutput(true);
                BufferedOutputStream outputStream = null;

                try {
                    outputStream = new BufferedOutputStream(connection.getOutputStream());
                    // no request body is ever set, so this write always fails
                    outputStream.write(((String) null).getBytes());
                    outputStream.flush();
                } catch (Exception e) {
                    this.reportError(new Exception("Failed to set the request body to HttpUrlConnection."));
                } finally {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            this.reportError(new Exception("Failed to close HttpUrlConnection."));
                        }
                    }
                }
            } else if (this.method.equals("GET")) {
                connection.setRequestMethod("GET");
            }

            new StringBuilder("url=").append(this.url).append(" method=")
                    .append(this.method).append(" headers=").append(this.headers)
                    .append(" body=").append((String) null);
            AppLogger.trace();
            // For POST, the call to getOutputStream has already opened the connection, so connect
            // has no further effect.
            connection.connect();
            this.response = new ArCoreHelper();
            int responseCode = connection.getResponseCode();
            String responseMessage = connection.getResponseMessage();
            this.response.setMode(responseCode);
            this.response.setLabel(responseMessage);
            // A 304 is treated as success and is read like a 200.
            if (responseCode == 200 || responseCode == 304) {
                Map<String, List<String>> headerFields = connection.getHeaderFields();
                this.response.setExtras(headerFields);
                this.response.setPayload(connection.getContent());
                inputStream = connection.getInputStream();
                bufferedStream = new BufferedInputStream(inputStream);
                this.response.setUrl(readStream(bufferedStream));
                succeeded = true;
            } else {
                // getErrorStream may be null when the server sent no error body. In that case the
                // response keeps its status and message with no text.
                InputStream errorStream = connection.getErrorStream();
                if (errorStream != null) {
                    bufferedStream = new BufferedInputStream(errorStream);
                    this.response.setUrl(readStream(bufferedStream));
                }
                this.reportError(new Exception("Failed response code:" + responseCode));
                new StringBuilder("url:").append(this.url);
                AppLogger.trace();
            }
        } catch (SocketTimeoutException e) {
            this.reportError(new Exception("Socket timeout occurred."));
        } catch (InterruptedIOException e) {
            // cancel(true) interrupts the worker thread. An interrupted read after cancellation is
            // only traced, so error stays as it was and onCancelled reports the outcome.
            if (this.isCancelled()) {
                AppLogger.trace();
            } else {
                this.reportError(new Exception("Network Error."));
            }
        } catch (IOException e) {
            e.getMessage();
            AppLogger.trace();
            this.reportError(new Exception("Failed to initialize HttpUrlConnection."));
        } catch (Exception e) {
            this.reportError(e);
        } finally {
            // The buffered wrapper is closed first and the raw stream after it. Closing a stream
            // twice is harmless, so both closes are kept for the paths where only one was wrapped.
            if (bufferedStream != null) {
                try {
                    bufferedStream.close();
                } catch (IOException e) {
                    e.getMessage();
                    AppLogger.trace();
                    this.reportError(new Exception("Failed to close HttpURLConnection."));
                }
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.getMessage();
                    AppLogger.trace();
                    this.reportError(new Exception("Failed to close HttpURLConnection."));
                }
            }

            // Runs on every path, including failures, so the connection is released even when no
            // response was read.
            if (connection != null) {
                connection.disconnect();
            }
        }

        return succeeded;
    }

    /**
     * Decodes with the platform default charset, 1024 chars at a time, until read returns -1. An
     * empty stream yields "". For example, 2500 chars arrive as 1024 + 1024 + 452.
     */
    private static String readStream(InputStream stream) throws IOException {
        InputStreamReader reader = new InputStreamReader(stream);
        StringBuilder builder = new StringBuilder();
        char[] buffer = new char[1024];

        while(true) {
            int read = reader.read(buffer);
            if (read < 0) {
                return builder.toString();
            }

            builder.append(buffer, 0, read);
        }
    }

    /**
     * Logs the message, then overwrites error, which onPostExecute passes to onError.
     */
    private void reportError(Exception error) {
        AppLogger.error(error.getMessage());
        this.error = error;
    }

    /**
     * AsyncTask calls this instead of onPostExecute after cancel, so the callback receives exactly
     * one of the three notifications.
     */
    @Override
    protected final void onCancelled() {
        super.onCancelled();
        Callback callback = this.callback;
        if (callback != null) {
            callback.onCancelled();
        }
    }

    @Override
    protected final void onPostExecute(Object result) {
        // The unboxing below is safe because doRequest always returns a non-null Boolean. With a
        // null callback, the result is dropped.
        Boolean succeeded = (Boolean) result;
        if (this.callback != null) {
            if (succeeded) {
                this.callback.onSuccess(this.response);
                return;
            }

            this.callback.onError(this.error);
        }

    }

    /**
     * Every method is called on the UI thread. onSuccess gets the filled response, and onError
     * gets the last recorded exception.
     */
    public interface Callback {
        void onSuccess(ArCoreHelper response);

        void onError(Exception error);

        void onCancelled();
    }
}
