/*
 * Keeps one OkHttp WebSocket to ApiConfig.WS_URL_BACKUP open for a subclass that supplies the init
 * message and consumes text frames. The constructor opens the socket immediately. onOpen sends
 * buildInitMessage from the main looper, onMessage forwards to handleMessage, and onFailure schedules a reconnect on
 * the main looper. The enabled flag, set by reConnect, gates every automatic reconnect, and
 * failureCount limits how many are scheduled.
 */
package app.live.socket;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.meltabex.station01.net.OkClientHelper;

import app.upload.ApiConfig;
import app.upload.ApkUpdater;
import app.common.util.system.device.NetworkUtil;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;

public abstract class BallSocketController extends WebSocketListener {

    public final Context appContext;
    public boolean enabled;
    public int retriesSinceOpen;
    /**
     * Incremented on each failure; reset by ensureConnected and by reConnect when resetFailures is
     * true.
     */
    public int failureCount;

    public final Handler handler;
    public WebSocket socket;

    public BallSocketController(Context context) {
        super();

        this.appContext = context;
        enabled = true;
        handler = new Handler(Looper.getMainLooper());
        openSocket();


    }

    public abstract String buildInitMessage() throws JSONException;

    public abstract void handleMessage(String msg);

    public final void ensureConnected() {
        boolean shouldConnect = false;
        if (enabled) {
            WebSocket currentSocket = socket;
            // reconnect when there is no socket or the heartbeat can't be sent
            if (currentSocket == null || !currentSocket.send("{\"init\":\"pong\"}")) {
                shouldConnect = true;
            }
        }
        if (shouldConnect) {
            failureCount = 0;
            reConnect(true, false);
        }
    }

    public final void openSocket() {
        Request req = new Request.Builder().url(ApiConfig.WS_URL_BACKUP).addHeader("timezone", ApkUpdater.getTimeZoneId()).build();
        socket = OkClientHelper.Companion.getClient().newWebSocket(req, this);
    }

    /**
     * Synchronized because callers' threads and the main-looper retry both reach it; the old
     * socket is closed with normal-closure code 1000 and cancelled before a new one may be opened.
     */
    public final synchronized void reConnect(boolean open, boolean resetFailures) {
        enabled = open;
        if (resetFailures) {
            failureCount = 0;
        }

        WebSocket currentSocket = socket;
        if (currentSocket != null) {
            currentSocket.close(1000, "");
            currentSocket.cancel();
            socket = null;
        }
        if (open)
            openSocket();
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        if (!enabled) {
            return;
        }
        // Without a network connection no retry is scheduled, which leaves ensureConnected as the
        // way back.
        if (!NetworkUtil.isNetworkAvailable(appContext)) {
            return;
        }
        // at most 100 retries, two seconds apart
        int iRetries = ++failureCount;
        // The 101st failure and all later ones are ignored, so at most 100 retries run until the
        // counter is reset.
        if (iRetries > 100) {
            return;
        }
        handler.postDelayed(() -> reconnectIfEnabled(this), 2000L);
    }

    public static final void reconnectIfEnabled(BallSocketController controller) {
        // Checks enabled again when it runs, so a disconnect during the 2-second delay cancels the
        // retry.
        if (controller.enabled) {
            controller.reConnect(true, false);
        }
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        handleMessage(text);

    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        retriesSinceOpen = 0;
        // Posted to the main looper, where the constructor runs, so that the subclass's fields
        // are set before buildInitMessage reads them.
        handler.post(() -> {
            try {
                webSocket.send(buildInitMessage());
            } catch (JSONException e) {
                // A JSONException while building the init message is rethrown as an unchecked
                // exception.
                throw new RuntimeException(e);
            }
        });
    }


}
