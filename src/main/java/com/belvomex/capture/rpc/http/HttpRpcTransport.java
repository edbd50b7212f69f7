/*
 * Sends JSON-RPC text to a local HTTP endpoint as POST bodies and returns each response body as
 * text. One-off sends run in call order on a single daemon executor thread, which also runs their
 * callbacks. Subscribe starts a separate daemon thread that posts the generator's polling request
 * in a loop and passes each answer to the listener. The mPoller field names the one thread allowed
 * to keep polling; replacing or clearing it stops the old thread after its current request,
 * without delivering that answer. Both kinds of traffic go through post, which opens a fresh
 * connection per call, so they share no connection state.
 */
package com.belvomex.capture.rpc.http;

import com.belvomex.capture.rpc.RpcPollingRequestGenerator;
import com.belvomex.capture.rpc.RpcTransport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Sends each request as an HTTP POST to the Companion service, off the calling thread, and polls
 * on a thread of its own while subscribed.
 */
public class HttpRpcTransport implements RpcTransport {

    private final String mUrl;
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "HttpRpcTransport");
            thread.setDaemon(true);
            return thread;
        }
    });
    /**
     * Volatile so that a poll thread sees an unsubscribe or a newer subscribe promptly; a thread
     * keeps going only while this field still refers to itself.
     */
    private volatile Thread mPoller;

    private HttpRpcTransport(String url) {
        mUrl = url;
    }

    @Override
    public void send(final String request, final Callback callback) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String response;
                try {
                    response = post(request);
                } catch (IOException e) {
                    callback.onError();
                    return;
                }
                callback.onResponse(response);
            }
        });
    }

    @Override
    public synchronized void subscribe(final Listener listener, final RpcPollingRequestGenerator generator) {
        // When subscribe is called again without an unsubscribe, the previous poller sees this new
        // thread in the field and stops after its current request.
        mPoller = new Thread(new Runnable() {
            @Override
            public void run() {
                while (mPoller == Thread.currentThread()) {
                    String response;
                    try {
                        response = post(generator.getPollingRequest());
                    } catch (IOException e) {
                        // Reports the failure and clears the field only if this thread is still
                        // current, so a poll that errors after an unsubscribe or replacement stays
                        // silent.
                        if (mPoller == Thread.currentThread()) {
                            mPoller = null;
                            listener.transportConnectionFailure();
                        }
                        return;
                    }
                    if (mPoller == Thread.currentThread()) {
                        listener.transportReceivedNotification(response);
                    }
                }
            }
        }, "HttpRpcTransport-poll");
        mPoller.setDaemon(true);
        mPoller.start();
    }

    @Override
    public synchronized void unsubscribe() {
        mPoller = null;
    }

    private String post(String request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(5000);
            // A poll whose answer takes longer than the 30-second read timeout fails with an
            // IOException, which ends polling and calls transportConnectionFailure.
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(String.valueOf(request).getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // HttpURLConnection throws here for an error status, so a 4xx or 5xx reply reaches
            // callers as an IOException rather than as a body.
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    public static class Builder {

        /** The Companion service on this device. */
        private static final String URL = "http://localhost:17070/";

        public HttpRpcTransport build() {
            return new HttpRpcTransport(URL);
        }
    }
}
