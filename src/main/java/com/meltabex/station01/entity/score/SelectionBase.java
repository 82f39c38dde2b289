package com.meltabex.station01.entity.score;

import app.ui.banner.SectionItem;

/**
 * A row of the league filter: a league (gb_short, its match count num, hot marks level / is_hot,
 * checked state isCheckBox) or, with isHorizontal, a section header titled hTitle (a letter, or
 * "hot").
 */
public class SelectionBase implements SectionItem {
    private boolean isHorizontal;
    private String hTitle;
    private String gb_short;
    private int num;
    private boolean isCheckBox;
    private int is_hot;
    private int level;
    private long league_id;

    public SelectionBase() {
    }

    public SelectionBase(boolean isHorizontal, String hTitle) {
        this.isHorizontal = isHorizontal;
        this.hTitle = hTitle;
    }

    @Override
    public boolean isHorizontal() {
        return isHorizontal;
    }

    public String getHTitle() {
        return hTitle;
    }

    public String getGb_short() {
        return gb_short;
    }

    public void setGb_short(String gb_short) {
        this.gb_short = gb_short;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public boolean isCheckBox() {
        return isCheckBox;
    }

    public void setCheckBox(boolean checkBox) {
        isCheckBox = checkBox;
    }

    public int getIs_hot() {
        return is_hot;
    }

    public void setIs_hot(int is_hot) {
        this.is_hot = is_hot;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public long getLeague_id() {
        return league_id;
    }

    public void setLeague_id(long league_id) {
        this.league_id = league_id;
    }
}
