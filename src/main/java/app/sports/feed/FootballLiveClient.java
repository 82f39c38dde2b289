/*
 * Subscribes to the football live task through the socket controller it extends and routes
 * incoming JSON by its "type": "live" arrays go to onFootballLive, "tv" objects go to onTv tagged
 * "1", and anything else is ignored. Parse errors, including a missing "type" or "result", surface
 * as an unchecked JSONException.
 */
package app.sports.feed;

import android.content.Context;

import app.live.socket.BallSocketController;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public final class FootballLiveClient extends BallSocketController {


    public final LiveDataListener listener;

    public FootballLiveClient(@NotNull Context context, @NotNull LiveDataListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    public void handleMessage(@NotNull String msg) {
        try {
            JSONObject json = new JSONObject(msg);
            String type = json.getString("type");

            if ("live".equals(type)) {
                listener.onFootballLive(json.getJSONArray("result"));
            } else if ("tv".equals(type)) {
                listener.onTv(json.getJSONObject("result"), "1");
            }
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }

    }

    @NotNull
    @Override
    public String buildInitMessage() throws JSONException {
        JSONObject object = new JSONObject();
        // Only the task_id value differs from the init messages of the other two feed clients.
        object.put("type", "init").put("task_id", "footballlive");
        return object.toString();
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
