/*
 * Carries one match's live score snapshot: match id, state, type, a time text, and home and away
 * counts of goals, corners, red cards and yellow cards. It only stores values, and each getter
 * returns exactly what the matching setter last received.
 */
package com.meltabex.station01.entity.socket;

/**
 * Int fields start at 0 and strings at null, so a counter that was never set reads the same as a
 * real zero, and callers cannot tell missing data from none.
 */
public class SocketScoreBean {
    /**
     * Kept as a bare int with no range check here, so any meaning given to its values belongs to
     * the code that reads it.
     */
    private int state;
    private int match_type;
    private int away_corner;
    private int away_red;
    private int away_score;
    private int away_yellow;
    private int home_corner;
    private int home_red;
    private int home_score;
    private int home_yellow;
    private String match_id;
    /**
     * Kept as text and never parsed here; null means it was never set.
     */
    private String on_time;

    public int getAway_corner() {
        return away_corner;
    }

    public int getAway_red() {
        return away_red;
    }

    public int getAway_score() {
        return away_score;
    }

    public int getAway_yellow() {
        return away_yellow;
    }

    public int getHome_corner() {
        return home_corner;
    }

    public int getHome_red() {
        return home_red;
    }

    public int getHome_score() {
        return home_score;
    }

    public int getHome_yellow() {
        return home_yellow;
    }

    public String getMatch_id() {
        return match_id;
    }

    public int getMatch_type() {
        return match_type;
    }

    public String getOn_time() {
        return on_time;
    }

    public int getState() {
        return state;
    }

    public void setAway_corner(int away_corner) {
        this.away_corner = away_corner;
    }

    public void setAway_red(int away_red) {
        this.away_red = away_red;
    }

    public void setAway_score(int away_score) {
        this.away_score = away_score;
    }

    public void setAway_yellow(int away_yellow) {
        this.away_yellow = away_yellow;
    }

    public void setHome_corner(int home_corner) {
        this.home_corner = home_corner;
    }

    public void setHome_red(int home_red) {
        this.home_red = home_red;
    }

    public void setHome_score(int home_score) {
        this.home_score = home_score;
    }

    public void setHome_yellow(int home_yellow) {
        this.home_yellow = home_yellow;
    }

    public void setMatch_id(String match_id) {
        this.match_id = match_id;
    }

    public void setMatch_type(int match_type) {
        this.match_type = match_type;
    }

    public void setOn_time(String on_time) {
        this.on_time = on_time;
    }

    public void setState(int state) {
        this.state = state;
    }
}
