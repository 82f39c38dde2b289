package app.live.view;

import com.meltabex.station01.entity.FootBallLiveData;
import com.meltabex.station01.entity.SocketOddsData;

import org.json.JSONObject;

/**
 * The second matchInfo argument is 0 for matches, 1 for ftechnicals and 2 for btechnicals
 * messages.
 */
public interface LiveView {

    void showOdds(SocketOddsData oddsData);

    void showMatchState(int state);

    void matchInfo(JSONObject jsonObject, int i);

    void showLiveData(FootBallLiveData.TLiveData tvLiveBean);
}
