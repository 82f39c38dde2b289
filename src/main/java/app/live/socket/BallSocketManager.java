/*
 * Binds the socket controller to one match: on open it identifies the match to the server, and it
 * relays every non-ping text message to a LiveSocketListener.
 */
package app.live.socket;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public final class BallSocketManager extends BallSocketController {

    public final String matchType;
    public final String taskId;
    public final LiveSocketListener listener;

    public BallSocketManager(Context context, String matchType, String taskId, LiveSocketListener listener) {
        super(context);
        this.matchType = matchType;
        this.taskId = taskId;
        this.listener = listener;
    }

    @Override
    public String buildInitMessage() throws JSONException {
        listener.onSocketOpen();

        // Type "1" gives the prefix app_fmatches_, and any other type gives app_bmatches_;
        // matchType "2" with taskId "88" yields app_bmatches_88.
        return new JSONObject()
                .put("type", "init")
                .put("task_id", ("1".equals(matchType) ? "app_fmatches_" : "app_bmatches_") + taskId)
                .toString();
    }

    @Override
    public void handleMessage(String msg) {
        // Only this exact text counts as a ping.
        if ("{\"type\":\"ping\"}".equals(msg)) {
            return;
        }
        listener.onSocketMessage(msg);
    }

}
