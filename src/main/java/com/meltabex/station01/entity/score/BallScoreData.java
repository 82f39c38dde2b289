package com.meltabex.station01.entity.score;

import com.meltabex.station01.entity.BaseResData;

import java.util.List;

/** get_match_follow_list: the followed matches of one sport. */
public class BallScoreData extends BaseResData {
    /**
     * Left null until set, so a reply without data gives getData() null rather than an empty list.
     */
    private List<BallEntity> data;

    public List<BallEntity> getData() {
        return data;
    }

    public void setData(List<BallEntity> data) {
        this.data = data;
    }
}
