package com.meltabex.station01.entity;

import java.util.List;

/**
 * A match's text live: tlive holds its entries. The score socket pushes one new entry at a time
 * ("text_live" for football, "btlive" for basketball) as a TLiveData.
 */
public class FootBallLiveData {
    private List<TLiveData> tlive;

    public List<TLiveData> getTlive() {
        return tlive;
    }

    public void setTlive(List<TLiveData> tlive) {
        this.tlive = tlive;
    }

    /** One text-live entry: the match time it happened at and what happened. */
    public static class TLiveData {
        private String time;
        private String content;

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }
    }
}
