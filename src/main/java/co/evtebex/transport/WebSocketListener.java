/*
 * Callbacks a socket delivers to WSClientImpl's state keeper, narrowed from the library's own.
 */
package co.evtebex.transport;

interface WebSocketListener {
    void onOpen();

    void onClose(int code, String reason);

    void onMessage(String message);

    void onError(Exception e);
}
