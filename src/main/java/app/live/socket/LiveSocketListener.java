/*
 * Callbacks a BallSocketManager fires on socket open and for each non-ping message.
 */
package app.live.socket;

public interface LiveSocketListener {

    void onSocketOpen();

    void onSocketMessage(String msg);
}
