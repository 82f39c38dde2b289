package com.meltabex.station01.entity.user;

import com.meltabex.station01.entity.BaseResData;

/** Reply of get_user, get_friend_info and register: the user. */
public class UserInfoData extends BaseResData {

    private ExtUserBean data;

    public ExtUserBean getData() {
        return data;
    }

    public void setData(ExtUserBean data) {
        this.data = data;
    }
}
