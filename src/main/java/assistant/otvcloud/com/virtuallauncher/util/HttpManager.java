package assistant.otvcloud.com.virtuallauncher.util;

import assistant.otvcloud.com.virtuallauncher.ProgressCallback;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * One OkHttp client for the app. Every callback runs on OkHttp's threads, never on the main
 * thread, so a screen may wait on the main thread for a reply.
 */
public class HttpManager {
    private static volatile HttpManager instance;
    private final OkHttpClient client = new OkHttpClient();

    public interface HttpCallback {
        void onSuccess(Response response) throws IOException;

        void onError(IOException e);
    }

    public static HttpManager getInstance() {
        if (instance == null) {
            synchronized (HttpManager.class) {
                if (instance == null) {
                    instance = new HttpManager();
                }
            }
        }
        return instance;
    }

    public void get(String url, HttpCallback callback) {
        get(url, null, callback);
    }

    /**
     * GET with the params as the query. A reply other than 2xx, or a URL that cannot be parsed,
     * goes to onError.
     */
    public void get(String url, Map<String, String> params, HttpCallback callback) {
        enqueue(url(url, params), null, callback);
    }

    /**
     * POSTs the text as text/plain, with the params as the query and the same callbacks as get.
     */
    public void post(String url, Map<String, String> params, String text, HttpCallback callback) {
        enqueue(url(url, params), RequestBody.create(MediaType.get("text/plain; charset=utf-8"), text), callback);
    }

    /**
     * The URL with the params as its query, or null when it cannot be parsed.
     */
    private static HttpUrl url(String url, Map<String, String> params) {
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null || params == null) {
            return httpUrl;
        }
        HttpUrl.Builder builder = httpUrl.newBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.addQueryParameter(param.getKey(), param.getValue());
        }
        return builder.build();
    }

    /**
     * A null body makes a GET.
     */
    private void enqueue(HttpUrl url, RequestBody body, final HttpCallback callback) {
        if (url == null) {
            callback.onError(new IOException("invalid url"));
            return;
        }
        Request request = new Request.Builder().url(url).method(body == null ? "GET" : "POST", body).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    callback.onSuccess(response);
                } catch (IOException e) {
                    callback.onError(e);
                } finally {
                    response.close();
                }
            }
        });
    }

    /**
     * The callback reads the body; while it does, progress gets the bytes read so far, the total
     * and, once the body ends, done.
     */
    public void download(String url, final ProgressCallback progress, Callback callback) {
        HttpUrl httpUrl = url(url, null);
        if (httpUrl == null) {
            callback.onFailure(null, new IOException("invalid url: " + url));
            return;
        }
        OkHttpClient downloadClient = client.newBuilder().addNetworkInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Response response = chain.proceed(chain.request());
                return response.newBuilder().body(new ProgressBody(response.body(), progress)).build();
            }
        }).build();
        downloadClient.newCall(new Request.Builder().url(httpUrl).build()).enqueue(callback);
    }

    private static class ProgressBody extends ResponseBody {
        private final ResponseBody body;
        private final ProgressCallback progress;
        private BufferedSource source;

        ProgressBody(ResponseBody body, ProgressCallback progress) {
            this.body = body;
            this.progress = progress;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() {
            return body.contentLength();
        }

        @Override
        public BufferedSource source() {
            if (source == null) {
                source = Okio.buffer(new ForwardingSource(body.source()) {
                    private long totalRead = 0;

                    @Override
                    public long read(Buffer sink, long byteCount) throws IOException {
                        long read = super.read(sink, byteCount);
                        totalRead += read == -1 ? 0 : read;
                        progress.onProgress(totalRead, body.contentLength(), read == -1);
                        return read;
                    }
                });
            }
            return source;
        }
    }
}
