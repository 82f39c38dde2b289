/*
 * Maps the anchor detail reply into two nested holders, so callers reach the face and nickname
 * through getData().getDetail(). Either level stays null if the parser never sets it, and nothing
 * here checks for that.
 */
package com.meltabex.station01.entity;

/** An anchor's profile (anchor/detail): face and nickname. */
public class AnchorData extends BaseResData {
    private Data data;

    public Data getData() { return data; }

    public void setData(Data data) { this.data = data; }

    public static class Data {
        private Detail detail;

        public Detail getDetail() { return detail; }
        public void setDetail(Detail detail) { this.detail = detail; }
    }

    public static class Detail {
        private String face;
        private String nickname;

        public String getFace() { return face; }
        public void setFace(String face) { this.face = face; }
        public String getNickname() { return nickname; }
        public void setNickname(String nickname) { this.nickname = nickname; }
    }
}
