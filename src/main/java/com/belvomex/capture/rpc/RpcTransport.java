package com.belvomex.capture.rpc;

/**
 * Carries request text to the service and its answers back.
 */
public interface RpcTransport {

    /**
     * Sends one request; the callback gets the answer, or onError when the transport failed.
     */
    void send(String request, Callback callback);

    /**
     * Sends the generator's polling request again and again, handing each answer to the
     * listener, until unsubscribe.
     */
    void subscribe(Listener listener, RpcPollingRequestGenerator generator);

    void unsubscribe();

    interface Callback {
        void onResponse(String response);

        void onError();
    }

    interface Listener {
        void transportReceivedNotification(String data);

        /**
         * A poll failed in the transport; polling has stopped.
         */
        void transportConnectionFailure();
    }
}
