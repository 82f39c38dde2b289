/*
 * Extends BaseResData with a single OssToken, stored and returned by reference without copying.
 */
package com.meltabex.station01.entity;

public final class AliTokenData extends BaseResData {
    private OssToken data;


    public final OssToken getData() {
        return this.data;
    }

    public final void setData(OssToken ossToken) {
        this.data = ossToken;
    }

}
