/*
 * Bridges a live-match socket to a LiveView. connect stores the match type and id and creates a
 * BallSocketManager with this presenter as its listener. checkConnection asks that manager to
 * verify or reopen its connection, and disconnect stops it and drops the reference. Each incoming
 * message arrives in onSocketMessage, is parsed as JSON and routed by its "type" field to the
 * matching LiveView method.
 */
package app.live;

import android.content.Context;

import com.meltabex.station01.entity.FootBallLiveData;
import com.meltabex.station01.entity.SocketOddsData;

import app.live.socket.BallSocketController;
import app.live.socket.BallSocketManager;
import app.live.socket.LiveSocketListener;
import app.live.view.LiveView;
import shared.json.util.JsonUtils;

import org.json.JSONObject;

/**
 * 直播间 Socket 消息处理，仅在比赛类型为 "1" 或 "2" 时建立连接
 */
public final class LiveSocketPresenter implements LiveSocketListener {

    public final Context context;
    public final LiveView view;
    public BallSocketManager socket;
    public String matchType;
    public String matchId;

    public LiveSocketPresenter(Context context, LiveView view) {
        this.context = context;
        this.view = view;
    }

    public final void checkConnection() {
        // A null socket means connect never created one or disconnect already ran, so nothing
        // happens.
        BallSocketController socket = this.socket;
        if (socket != null) {
            socket.ensureConnected();
        }
    }

    public final void connect(String matchType, String matchId) {
        this.matchType = matchType;
        this.matchId = matchId;

        if ("1".equals(matchType) || "2".equals(matchType)) {
            // Creating the manager opens its socket at once, so an earlier one is stopped first; for
            // any other match type no socket is created and this.socket keeps its earlier value.
            disconnect();
            this.socket = new BallSocketManager(context, matchType, matchId, this);
        }
    }

    @Override
    public void onSocketMessage(String msg) {
        // Any JSON or conversion error, including a missing "type" or "result" key, is caught and
        // the message is dropped; unknown types fall through the switch. Example: a message with
        // type "btechnicals" reaches matchInfo(result, 2).
        try {
            final JSONObject jsonData = new JSONObject(msg);
            final String type = jsonData.getString("type");
            if (type != null) {
                switch (type) {
                    case "matches": {
                        final JSONObject jsonResult = jsonData.getJSONObject("result");
                        view.matchInfo(jsonResult, 0);
                        // The state is forwarded separately only when the result carries it.
                        if (jsonResult.has("state"))
                            view.showMatchState(jsonResult.getInt("state"));
                        break;
                    }
                    case "text_live": {
                        // text_live and btlive both deserialize the result string into the same
                        // TLiveData type.
                        FootBallLiveData.TLiveData tvLiveBean = JsonUtils.fromJson(jsonData.getString("result"), FootBallLiveData.TLiveData.class);
                        view.showLiveData(tvLiveBean);
                        break;
                    }
                    case "btlive": {
                        FootBallLiveData.TLiveData tvLiveBean = JsonUtils.fromJson(jsonData.getString("result"), FootBallLiveData.TLiveData.class);
                        view.showLiveData(tvLiveBean);
                        break;
                    }
                    case "ftechnicals":
                        view.matchInfo(jsonData.getJSONObject("result"), 1);
                        break;

                    case "btechnicals":
                        view.matchInfo(jsonData.getJSONObject("result"), 2);
                        break;

                    case "odds":
                        SocketOddsData oddsData = JsonUtils.fromJson(jsonData.getString("result"), SocketOddsData.class);
                        view.showOdds(oddsData);
                        break;
                }
            }
        } catch (Exception e) {

        }

    }

    @Override
    public void onSocketOpen() {
    }

    public final void disconnect() {
        BallSocketManager socket = this.socket;
        if (socket != null) {
            // reConnect(false, false) clears enabled before closing, so a retry still pending from
            // onFailure finds it false and does nothing.
            socket.reConnect(false, false);
        }
        this.socket = null;
    }


}
