/*
 * Stand-in for Fast Android Networking (com.androidnetworking), which no package registry serves
 * here. Only the members this app calls, written from its calls; requests run over okhttp3.
 */
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.StringRequestListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * One request. The getAs* and startDownload calls run it on a background thread (the builder's
 * executor if one was set) and call the listener on the main looper; the execute* calls run it on
 * the calling thread and return the outcome.
 */
public class ANRequest {

    private static final OkHttpClient client = new OkHttpClient();
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * An unbounded cached pool of daemon threads, so every request starts at once; the library
     * queues requests by priority on a bounded pool.
     */
    private static final Executor defaultExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "ANRequest");
            thread.setDaemon(true);
            return thread;
        }
    });
    // Queued and running requests, for cancel(tag)
    private static final Set<ANRequest> requests = new HashSet<>();

    private final Builder builder;
    private boolean cancelled;
    private Call call;

    private ANRequest(Builder builder) {
        this.builder = builder;
    }

    public static void cancel(Object tag) {
        ArrayList<ANRequest> toCancel = new ArrayList<>();
        synchronized (requests) {
            for (ANRequest request : requests) {
                if (tag != null && tag.equals(request.builder.tag)) {
                    toCancel.add(request);
                }
            }
        }
        for (ANRequest request : toCancel) {
            synchronized (request) {
                request.cancelled = true;
                if (request.call != null) {
                    request.call.cancel();
                }
            }
        }
    }

    public void getAsString(final StringRequestListener listener) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                final ANResponse<String> response = fetchString();
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        if (response.isSuccess()) {
                            listener.onResponse(response.getResult());
                        } else {
                            listener.onError(response.getError());
                        }
                    }
                });
            }
        });
    }

    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                final ANResponse<JSONObject> response = fetchJSONObject();
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        if (response.isSuccess()) {
                            listener.onResponse(response.getResult());
                        } else {
                            listener.onError(response.getError());
                        }
                    }
                });
            }
        });
    }

    public void startDownload(final DownloadListener listener) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                final ANResponse<String> response = fetchDownload();
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        if (response.isSuccess()) {
                            listener.onDownloadComplete();
                        } else {
                            listener.onError(response.getError());
                        }
                    }
                });
            }
        });
    }

    public ANResponse<JSONObject> executeForJSONObject() {
        return runSync(new Fetch<JSONObject>() {
            @Override
            public ANResponse<JSONObject> fetch() {
                return fetchJSONObject();
            }
        });
    }

    public ANResponse<JSONArray> executeForJSONArray() {
        return runSync(new Fetch<JSONArray>() {
            @Override
            public ANResponse<JSONArray> fetch() {
                return fetchJSONArray();
            }
        });
    }

    /**
     * Returns the path of the written file as the result.
     */
    public ANResponse<String> executeForDownload() {
        return runSync(new Fetch<String>() {
            @Override
            public ANResponse<String> fetch() {
                return fetchDownload();
            }
        });
    }

    private interface Fetch<T> {
        ANResponse<T> fetch();
    }

    private <T> ANResponse<T> runSync(Fetch<T> fetch) {
        synchronized (requests) {
            requests.add(this);
        }
        try {
            return fetch.fetch();
        } finally {
            synchronized (requests) {
                requests.remove(this);
            }
        }
    }

    private void runAsync(final Runnable work) {
        synchronized (requests) {
            requests.add(this);
        }
        // The builder's executor runs the request here, yet the callback still goes to the main
        // looper; the library instead delivers the response on that executor.
        Executor executor = builder.executor != null ? builder.executor : defaultExecutor;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    work.run();
                } finally {
                    synchronized (requests) {
                        requests.remove(ANRequest.this);
                    }
                }
            }
        });
    }

    // A cancelled request calls back nothing
    private void deliver(final Runnable callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (ANRequest.this) {
                    if (cancelled) {
                        return;
                    }
                }
                callback.run();
            }
        });
    }

    private Response send() throws IOException {
        String url = builder.url;
        for (Map.Entry<String, String> entry : builder.pathParameters.entrySet()) {
            url = url.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null) {
            throw new MalformedURLException("Not an http(s) URL: " + url);
        }
        HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
        for (Map.Entry<String, String> entry : builder.queryParameters.entrySet()) {
            urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
        }
        Request.Builder request = new Request.Builder().url(urlBuilder.build());
        for (String[] header : builder.headers) {
            request.addHeader(header[0], header[1]);
        }
        if ("POST".equals(builder.method)) {
            String body = builder.jsonBody != null ? builder.jsonBody.toString() : "";
            request.post(RequestBody.create(JSON, body));
        }
        Call newCall = client.newCall(request.build());
        synchronized (this) {
            if (cancelled) {
                throw new IOException("Canceled");
            }
            call = newCall;
        }
        return newCall.execute();
    }

    private ANResponse<String> fetchString() {
        try (Response response = send()) {
            String body = response.body().string();
            if (!response.isSuccessful()) {
                return new ANResponse<>(null, new ANError(response, body, "responseFromServerError"));
            }
            return new ANResponse<>(body, null);
        } catch (MalformedURLException e) {
            return new ANResponse<>(null, new ANError(e, "requestError"));
        } catch (IOException e) {
            return new ANResponse<>(null, new ANError(e, "connectionError"));
        }
    }

    private ANResponse<JSONObject> fetchJSONObject() {
        ANResponse<String> text = fetchString();
        if (!text.isSuccess()) {
            return new ANResponse<>(null, text.getError());
        }
        try {
            return new ANResponse<>(new JSONObject(text.getResult()), null);
        } catch (JSONException e) {
            return new ANResponse<>(null, new ANError(e, "parseError"));
        }
    }

    private ANResponse<JSONArray> fetchJSONArray() {
        ANResponse<String> text = fetchString();
        if (!text.isSuccess()) {
            return new ANResponse<>(null, text.getError());
        }
        try {
            return new ANResponse<>(new JSONArray(text.getResult()), null);
        } catch (JSONException e) {
            return new ANResponse<>(null, new ANError(e, "parseError"));
        }
    }

    private ANResponse<String> fetchDownload() {
        File file = new File(builder.dirPath, builder.fileName);
        try (Response response = send()) {
            if (!response.isSuccessful()) {
                return new ANResponse<>(null, new ANError(response, response.body().string(), "responseFromServerError"));
            }
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } catch (IOException e) {
                // no half-written file is left behind
                file.delete();
                throw e;
            }
            return new ANResponse<>(file.getAbsolutePath(), null);
        } catch (MalformedURLException e) {
            return new ANResponse<>(null, new ANError(e, "requestError"));
        } catch (IOException e) {
            return new ANResponse<>(null, new ANError(e, "connectionError"));
        }
    }

    /**
     * What AndroidNetworking.get/post/download hand out; build() makes the request.
     */
    public static class Builder {

        private final String method;
        private final String url;
        private final String dirPath;
        private final String fileName;
        private final Map<String, String> pathParameters = new LinkedHashMap<>();
        private final Map<String, String> queryParameters = new LinkedHashMap<>();
        private final ArrayList<String[]> headers = new ArrayList<>();
        private JSONObject jsonBody;
        private Object tag;
        private Executor executor;

        public Builder(String method, String url, String dirPath, String fileName) {
            this.method = method;
            this.url = url;
            this.dirPath = dirPath;
            this.fileName = fileName;
        }

        public Builder addPathParameter(String key, String value) {
            pathParameters.put(key, value);
            return this;
        }

        public Builder addQueryParameter(String key, String value) {
            queryParameters.put(key, value);
            return this;
        }

        public Builder addHeaders(String key, String value) {
            headers.add(new String[]{key, value});
            return this;
        }

        public Builder addJSONObjectBody(JSONObject body) {
            jsonBody = body;
            return this;
        }

        public Builder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        // Requests run in the order they come; the priority is not used
        public Builder setPriority(Priority priority) {
            return this;
        }

        public Builder setExecutor(Executor executor) {
            this.executor = executor;
            return this;
        }

        // Nothing is cached here: every response comes from the network
        public Builder getResponseOnlyFromNetwork() {
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }
}
