/*
 * Subscribes to the football list task through the socket controller it extends and forwards only
 * messages of type "on_time" to the listener; every other type is dropped. A message without a
 * "type" key makes getString throw.
 */
package app.sports.feed;

import android.content.Context;

import app.live.socket.BallSocketController;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public final class FootballListClient extends BallSocketController {

    public final LiveDataListener listener;

    public FootballListClient(@NotNull Context context, @NotNull LiveDataListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    public void handleMessage(@NotNull String msg) {
        try {
            JSONObject json = new JSONObject(msg);

            if ("on_time".equals(json.getString("type"))) {
                // onOnTime may itself throw JSONException; because the call is inside the try,
                // that error is also rethrown unchecked.
                listener.onOnTime(json.getJSONArray("result"));
            }
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }

    }

    @NotNull
    @Override
    public String buildInitMessage() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("type", "init").put("task_id", "football_list");
        return object.toString();
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased at runtime, so
        // the original checked exception escapes without being declared.
        throw (T) thrown;
    }

}
