/*
 * Holds one response whose data is a LiveListEntity, nested three levels deep: the entity pairs
 * date_list with match_list, each LiveMatchEntity in match_list pairs a date string with a list of
 * LiveBean, and each LiveBean carries one match's home and away figures, league and tournament
 * fields, timing strings and anchor list. Reading a match means walking getData, then
 * getMatch_list, then getList in that order, and any level may be null. Every getter returns its
 * field as stored and every setter assigns without checks, conversion or copying, so no state is
 * shared beyond the references passed in.
 */
package com.meltabex.station01.entity.live;

import com.meltabex.station01.entity.BaseResData;

import java.util.ArrayList;
import java.util.List;

/**
 * 在线赛事列表 - data
 */
public class LiveListData extends BaseResData {

    /**
     * Null until setData is called, so callers must check it before walking down to match_list.
     */
    private LiveListEntity data;

    public LiveListEntity getData() {
        return data;
    }

    public void setData(LiveListEntity data) {
        this.data = data;
    }

    /**
     * One match entry; all int fields start at 0 and all String and list fields at null until
     * their setters run, so an unset count reads the same as a real 0.
     */
    public static class LiveBean {

        /**
         * The away-side counters pair field for field with home_corner, home_red, home_score and
         * home_yellow, so both sides are read the same way.
         */
        private int away_corner;
        private int away_red;
        private int away_score;
        private String away_team_zh;
        private String away_logo;
        private int away_yellow;
        private String color;
        private String day;
        private String faces;
        private int home_corner;
        private int home_red;
        private int home_score;
        private String home_team_zh;
        private String home_logo;
        private int home_yellow;
        /**
         * is_hot and is_reservation are held as int rather than boolean, and their setters accept
         * any value, so callers decide which numbers count as set.
         */
        private int is_hot;
        private int is_reservation;
        private String league_id;
        private String league_name_zh;
        private String match_time;
        /**
         * match_time_int is an int while start_time_int below is a String; neither is derived from
         * match_time or start_time, and each is set on its own.
         */
        private int match_time_int;
        private String on_time;
        private String start_time;
        private String start_time_int;
        /**
         * state and type are plain ints with no range checks here, so any value passes through
         * unchanged.
         */
        private int state;
        private String tournament_id;
        private String tournament_type;
        private String tv_ids;
        /**
         * anchor is the only list inside LiveBean; it stays null when never set, so loops over
         * getAnchor need a null check.
         */
        private List<TVUser> anchor;
        private int type;
        private String usernames;
        private String decorationTitle;
        private String member_ids;

        /**
         * Returns the stored list itself, not a copy; adding or removing items through it changes
         * this LiveBean.
         */
        public List<TVUser> getAnchor() {
            return anchor;
        }

        public int getAway_corner() {
            return away_corner;
        }

        public String getAway_logo() {
            return away_logo;
        }

        public int getAway_red() {
            return away_red;
        }

        public int getAway_score() {
            return away_score;
        }

        public String getAway_team_zh() {
            return away_team_zh;
        }

        public int getAway_yellow() {
            return away_yellow;
        }

        public String getColor() {
            return color;
        }

        public String getDay() {
            return day;
        }

        public String getDecorationTitle() {
            return decorationTitle;
        }

        public String getFaces() {
            return faces;
        }

        public int getHome_corner() {
            return home_corner;
        }

        public String getHome_logo() {
            return home_logo;
        }

        public int getHome_red() {
            return home_red;
        }

        public int getHome_score() {
            return home_score;
        }

        public String getHome_team_zh() {
            return home_team_zh;
        }

        public int getHome_yellow() {
            return home_yellow;
        }

        public int getIs_hot() {
            return is_hot;
        }

        public int getIs_reservation() {
            return is_reservation;
        }

        public String getLeague_id() {
            return league_id;
        }

        public String getLeague_name_zh() {
            return league_name_zh;
        }

        public String getMatch_time() {
            return match_time;
        }

        public int getMatch_time_int() {
            return match_time_int;
        }

        public String getMember_ids() {
            return member_ids;
        }

        public String getOn_time() {
            return on_time;
        }

        public String getStart_time() {
            return start_time;
        }

        public String getStart_time_int() {
            return start_time_int;
        }

        public int getState() {
            return state;
        }

        public String getTournament_id() {
            return tournament_id;
        }

        public String getTournament_type() {
            return tournament_type;
        }

        public String getTv_ids() {
            return tv_ids;
        }

        public int getType() {
            return type;
        }

        public String getUsernames() {
            return usernames;
        }

        /**
         * Stores the caller's list reference as is, so later edits to that list show up here.
         */
        public void setAnchor(List<TVUser> anchor) {
            this.anchor = anchor;
        }

        public void setAway_corner(int away_corner) {
            this.away_corner = away_corner;
        }

        public void setAway_logo(String away_logo) {
            this.away_logo = away_logo;
        }

        public void setAway_red(int away_red) {
            this.away_red = away_red;
        }

        public void setAway_score(int away_score) {
            this.away_score = away_score;
        }

        public void setAway_team_zh(String away_team_zh) {
            this.away_team_zh = away_team_zh;
        }

        public void setAway_yellow(int away_yellow) {
            this.away_yellow = away_yellow;
        }

        public void setColor(String color) {
            this.color = color;
        }

        public void setDay(String day) {
            this.day = day;
        }

        public void setDecorationTitle(String decorationTitle) {
            this.decorationTitle = decorationTitle;
        }

        public void setFaces(String faces) {
            this.faces = faces;
        }

        public void setHome_corner(int home_corner) {
            this.home_corner = home_corner;
        }

        public void setHome_logo(String home_logo) {
            this.home_logo = home_logo;
        }

        public void setHome_red(int home_red) {
            this.home_red = home_red;
        }

        public void setHome_score(int home_score) {
            this.home_score = home_score;
        }

        public void setHome_team_zh(String home_team_zh) {
            this.home_team_zh = home_team_zh;
        }

        public void setHome_yellow(int home_yellow) {
            this.home_yellow = home_yellow;
        }

        public void setIs_hot(int is_hot) {
            this.is_hot = is_hot;
        }

        public void setIs_reservation(int is_reservation) {
            this.is_reservation = is_reservation;
        }

        public void setLeague_id(String league_id) {
            this.league_id = league_id;
        }

        public void setLeague_name_zh(String league_name_zh) {
            this.league_name_zh = league_name_zh;
        }

        public void setMatch_time(String match_time) {
            this.match_time = match_time;
        }

        public void setMatch_time_int(int match_time_int) {
            this.match_time_int = match_time_int;
        }

        public void setMember_ids(String member_ids) {
            this.member_ids = member_ids;
        }

        public void setOn_time(String on_time) {
            this.on_time = on_time;
        }

        public void setStart_time(String start_time) {
            this.start_time = start_time;
        }

        /**
         * Takes a String, matching the field type, so no parsing to a number happens on the way
         * in.
         */
        public void setStart_time_int(String start_time_int) {
            this.start_time_int = start_time_int;
        }

        public void setState(int state) {
            this.state = state;
        }

        public void setTournament_id(String tournament_id) {
            this.tournament_id = tournament_id;
        }

        public void setTournament_type(String tournament_type) {
            this.tournament_type = tournament_type;
        }

        public void setTv_ids(String tv_ids) {
            this.tv_ids = tv_ids;
        }

        public void setType(int type) {
            this.type = type;
        }

        public void setUsernames(String usernames) {
            this.usernames = usernames;
        }
    }

    /**
     * Top level of data: date_list and match_list are set and read independently, and nothing here
     * keeps their sizes or order in step.
     */
    public static class LiveListEntity {
        /**
         * Declared as ArrayList rather than List, so setDate_list accepts only ArrayList instances
         * while setMatch_list takes any List.
         */
        private ArrayList<LiveTimeData> date_list;
        private List<LiveMatchEntity> match_list;

        public ArrayList<LiveTimeData> getDate_list() {
            return date_list;
        }

        public List<LiveMatchEntity> getMatch_list() {
            return match_list;
        }

        public void setDate_list(ArrayList<LiveTimeData> date_list) {
            this.date_list = date_list;
        }

        public void setMatch_list(List<LiveMatchEntity> match_list) {
            this.match_list = match_list;
        }
    }

    /**
     * Groups the LiveBean entries listed under one date string; the date is not checked against
     * the entries' own day or match_time fields.
     */
    public static class LiveMatchEntity {
        private String date;
        private List<LiveBean> list;

        /**
         * Stores both arguments directly; the list is kept by reference, so a caller that later
         * changes it changes this entity's list too.
         */
        public LiveMatchEntity(String date, List<LiveBean> list) {
            this.date = date;
            this.list = list;
        }

        /**
         * Leaves date and list null, to be filled through the setters.
         */
        public LiveMatchEntity() {
        }

        public String getDate() {
            return date;
        }

        public List<LiveBean> getList() {
            return list;
        }

        public void setDate(String date) {
            this.date = date;
        }

        /**
         * Replaces the whole list reference; passing null makes getList return null.
         */
        public void setList(List<LiveBean> list) {
            this.list = list;
        }
    }
}
