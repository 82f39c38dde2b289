/*
 * Receives parsed socket payloads from the feed clients: arrays for live, odds and on-time data,
 * and an object for TV updates.
 */
package app.sports.feed;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public interface LiveDataListener {
    void onFootballLive(JSONArray array);

    void onBasketballLive(JSONArray array);
    
    void onOdds(JSONArray array);

    void onTv(JSONObject tv, @NotNull String type);

    void onOnTime(JSONArray array) throws JSONException;
}
