package app.model2;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends HTTP GET requests off the main thread; the whole query is in the URL. Each result is
 * delivered on the main looper: a 2xx answer to onSuccess with its body, anything else to
 * onFailure with the status (0 when no answer came), the body if any, and the cause.
 */
public class HttpRequester {

    public interface FetchListener {
        void onFailure(int statusCode, String responseString, Throwable throwable);

        void onSuccess(int statusCode, String responseString);
    }

    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public HttpRequester(Context context) {
    }

    public void fetch(Uri url, FetchListener listener) {
        executor.execute(() -> {
            int statusCode = 0;
            String body = null;
            Throwable failure = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
                try {
                    connection.setRequestMethod("GET");
                    statusCode = connection.getResponseCode();
                    InputStream stream = statusCode >= 200 && statusCode < 300
                            ? connection.getInputStream() : connection.getErrorStream();
                    body = stream == null ? null : read(stream);
                    if (statusCode < 200 || statusCode >= 300) {
                        failure = new IOException("HTTP status " + statusCode);
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (IOException | RuntimeException e) {
                failure = e;
            }
            final int status = statusCode;
            final String response = body;
            final Throwable throwable = failure;
            mainHandler.post(() -> {
                if (throwable == null) listener.onSuccess(status, response);
                else listener.onFailure(status, response, throwable);
            });
        });
    }

    private static String read(InputStream stream) throws IOException {
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
