package com.meltabex.station01.db;

/** The settings of one chat (greenDAO entity), keyed like the chat ("friend"/"group" + id); 1 = on. */
public class ChatRelationTable {
    private String key;
    private int isDisturb;
    private int isTop;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getIsDisturb() {
        return isDisturb;
    }

    public void setIsDisturb(int isDisturb) {
        this.isDisturb = isDisturb;
    }

    public int getIsTop() {
        return isTop;
    }

    public void setIsTop(int isTop) {
        this.isTop = isTop;
    }
}
