/*
 * Fetches one URL with a GET on a background thread and hands the outcome to a callback on the UI
 * thread. doInBackground stores the headers and body, or the exception, in fields. onPostExecute
 * then reads them and calls onResult or onError, followed by onFinish. The params passed to
 * execute are not read.
 */
package jp.obnotia.vamp.player.cache;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * One GET of a tracking or ad URL. The callback, which may be null for a fire-and-forget beacon,
 * gets onResult with the headers and body of a 2xx answer or onError, then onFinish.
 */
public final class TrackingRequest extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onFinish();

        void onError(Exception e);

        void onResult(Map<String, List<String>> headers, String body);
    }

    private final URL url;
    private final Callback callback;
    private Map<String, List<String>> headers;
    private String body;
    private Exception error;

    public TrackingRequest(URL url, Callback callback) {
        this.url = url;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // Connecting and reading each give up after 5 seconds; a timeout ends in onError with
            // the timeout exception.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            int code = connection.getResponseCode();
            // A non-2xx status is a failure and the body is not read. For example, 404 gives
            // onError with "Failed response code:404", while 204 succeeds with an empty body.
            if (code < 200 || code >= 300) {
                error = new Exception("Failed response code:" + code);
                return false;
            }
            headers = connection.getHeaderFields();
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, read);
                }
                // The whole body is buffered in memory through 1024-byte reads and decoded as
                // UTF-8, whatever charset the response declares.
                body = out.toString("UTF-8");
            } finally {
                in.close();
            }
            return true;
        } catch (Exception e) {
            error = e;
            return false;
        } finally {
            // Runs after success, failure and exception alike, once the stream has been closed.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean succeeded) {
        if (callback == null) {
            return;
        }
        if (succeeded) {
            callback.onResult(headers, body);
        } else {
            callback.onError(error);
        }
        // Called after either branch, so onFinish always comes last.
        callback.onFinish();
    }
}
