/*
 * Maps a chat-room page into an outer Data holder whose own data field is the message list, so
 * callers read it as getData().getData(). The three uid arrays sit beside that list, and each
 * stays null when the reply leaves it unset.
 */
package com.meltabex.station01.entity.live;

import com.meltabex.station01.entity.BaseResData;
import com.meltabex.station01.entity.msg.MsgBean;

import java.util.List;

/** A page of a live room's chat (get_room_msg): the messages and the uids of its managers, service staff and assistants. */
public class ChatRoomData extends BaseResData {
    private Data data;

    public Data getData() { return data; }

    public void setData(Data data) { this.data = data; }

    public static class Data {
        private List<MsgBean> data;
        /**
         * These are plain uid arrays returned as they are, without a copy. A caller that writes
         * into a returned array changes the array this object holds.
         */
        private String[] manage;
        private String[] service;
        private String[] assistant;

        public List<MsgBean> getData() { return data; }
        public void setData(List<MsgBean> data) { this.data = data; }
        public String[] getManage() { return manage; }
        public void setManage(String[] manage) { this.manage = manage; }
        public String[] getService() { return service; }
        public void setService(String[] service) { this.service = service; }
        public String[] getAssistant() { return assistant; }
        public void setAssistant(String[] assistant) { this.assistant = assistant; }
    }
}
