package com.meltabex.station01.entity;

/** The odds of one match as the score socket pushes them ("odds"). */
public class SocketOddsData {
    private long tournament_id;
    private String odds;

    public long getTournament_id() {
        return tournament_id;
    }

    public void setTournament_id(long tournament_id) {
        this.tournament_id = tournament_id;
    }

    public String getOdds() {
        return odds;
    }

    public void setOdds(String odds) {
        this.odds = odds;
    }
}
