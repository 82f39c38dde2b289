/*
 * Holds lists of API, WebSocket, chatroom and match URLs, a list of extra headers and a timeout,
 * each with plain accessors.
 */
package com.meltabex.station01.entity;

import java.util.List;

public final class ConfigUriBean {

    /**
     * Each list field is null until its setter runs. The setters keep the caller's list rather
     * than a copy, so later edits to that list show through the getters.
     */
    private List<String> api_urls;

    private List<String> chatroom_ws_urls;

    /**
     * Carries HeaderBean entries rather than Strings.
     */
    private List<HeaderBean> ex_headers;

    private List<String> match_ws_urls;

    /**
     * Defaults to 30 when never set. Its unit is not fixed in this class, and setTimeout accepts
     * any long, including zero or a negative value.
     */
    private long timeout = 30;
    
    private List<String> ws_urls;

    public final List<String> getApi_urls() {
        return api_urls;
    }
    public final void setApi_urls(List<String> api_urls) {
        this.api_urls = api_urls;
    }
    public final List<String> getChatroom_ws_urls() {
        return chatroom_ws_urls;
    }
    public final void setChatroom_ws_urls(List<String> chatroom_ws_urls) {
        this.chatroom_ws_urls = chatroom_ws_urls;
    }
    public final List<HeaderBean> getEx_headers() {
        return ex_headers;
    }
    public final void setEx_headers(List<HeaderBean> ex_headers) {
        this.ex_headers = ex_headers;
    }
    public final List<String> getMatch_ws_urls() {
        return match_ws_urls;
    }
    public final void setMatch_ws_urls(List<String> match_ws_urls) {
        this.match_ws_urls = match_ws_urls;
    }
    public final long getTimeout() {
        return timeout;
    }
    public final void setTimeout(long timeout) {
        this.timeout = timeout;
    }
    public final List<String> getWs_urls() {
        return ws_urls;
    }
    public final void setWs_urls(List<String> ws_urls) {
        this.ws_urls = ws_urls;
    }
}
