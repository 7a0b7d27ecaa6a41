/*
 * Socket operations WSClientImpl uses, so createNewConnection can return another implementation.
 */
package co.evtebex.transport;

interface WebSocketInterface{
    void sendTextMessage(String message);

    void disconnect();
}
