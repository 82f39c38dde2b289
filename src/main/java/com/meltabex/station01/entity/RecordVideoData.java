/*
 * Wraps a response around one RecordVideoEntity held in data, with no checks on what is set.
 */
package com.meltabex.station01.entity;

public final class RecordVideoData extends BaseResData {

    private RecordVideoEntity data;

    public final RecordVideoEntity getData() {
        return data;
    }

    public final void setData(RecordVideoEntity data) {
        this.data = data;
    }
}
