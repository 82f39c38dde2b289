/*
 * Connects to a live basketball feed through the socket controller it extends and sends an init
 * message naming the basketball task. It then parses each incoming JSON text and passes its
 * "result" to the listener according to the "type" field. Types other than live, odds and tv are
 * ignored, and any JSON error is rethrown unchecked to whoever called handleMessage.
 */
package app.sports.feed;

import android.content.Context;

import app.live.socket.BallSocketController;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public final class BasketballLiveClient extends BallSocketController {

    public final LiveDataListener listener;

    public BasketballLiveClient(@NotNull Context context, @NotNull LiveDataListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    public void handleMessage(@NotNull String msg) {
        try {
            JSONObject json = new JSONObject(msg);

            String type = json.getString("type");

            if (type != null) {
                switch (type) {
                    case "live":
                        listener.onBasketballLive(json.getJSONArray("result"));
                        break;
                    case "odds":
                        listener.onOdds(json.getJSONArray("result"));
                        break;
                    case "tv":
                        // The "2" marks this feed in the shared onTv callback; the football live
                        // client passes "1", so a listener can tell which feed sent the update.
                        listener.onTv(json.getJSONObject("result"), "2");
                        break;
                }
            }
        } catch (JSONException e) {
            // The helper never returns; writing throw here only tells the compiler that this path
            // ends.
            throw sneakyThrow(e);
        }
    }

    @NotNull
    @Override
    public String buildInitMessage() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("type", "init").put("task_id", "basketballlive");
        return object.toString();
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
