/*
 * Holds a socket message's time, two tokens and a users text, and derives a list of user strings
 * from that text each time setUsers runs.
 */
package com.meltabex.station01.entity.socket;

import shared.json.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

public class AgoreBean {
    private int time;
    private String uid_token;
    private String user_token;
    private String users;
    private List<String> user;

    public int getTime() {
        return time;
    }

    public String getUid_token() {
        return uid_token;
    }

    public List<String> getUser() {
        return user;
    }

    public String getUser_token() {
        return user_token;
    }

    public String getUsers() {
        return users;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public void setUid_token(String uid_token) {
        this.uid_token = uid_token;
    }

    public void setUser_token(String user_token) {
        this.user_token = user_token;
    }

    /**
     * Strips every double quote and then parses the text as an array, wrapping it in brackets
     * first when it has none. Example: "u1","u2" becomes [u1,u2] before parsing.
     */
    public void setUsers(String users) {
        this.users = users;
        try {
            // A '[' anywhere in the text counts, not only a leading one.
            if (users.contains("[")) {
                user = JsonUtils.parseArray(
                    users.replace(
                        "\"",
                        ""
                    ),
                    String.class
                );
            } else {
                user = JsonUtils.parseArray(
                    "[" + users.replace(
                        "\"",
                        ""
                    ) + "]",
                    String.class
                );
            }
        } catch (Exception e) {
            // Reached on a parse failure and also on null users, since contains then throws, so a
            // null input gives an empty list instead of an error.
            user = new ArrayList<>();
        }
    }
}
