package com.meltabex.station01.entity.msg;

import com.meltabex.station01.entity.BaseResData;

/** A reply holding one message: the message as the server stored it (send_msg, send_notice). */
public class SingleMsgData extends BaseResData {
    private MsgBean data;

    public MsgBean getData() {
        return data;
    }

    public void setData(MsgBean data) {
        this.data = data;
    }
}
