/*
 * Holds count, next and a list of RecordVideoBean items, storing whatever values are set, with no
 * checks and no derived values.
 */
package com.meltabex.station01.entity;

import java.util.List;

public final class RecordVideoEntity {

    private int count;
    private int next;
    private List<RecordVideoBean> list;

    public final int getCount() {
        return count;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through it show up in this
     * entity; it is null until setList is called.
     */
    public final List<RecordVideoBean> getList() {
        return list;
    }

    public final int getNext() {
        return next;
    }

    public final void setCount(int count) {
        this.count = count;
    }

    public final void setList(List<RecordVideoBean> list) {
        this.list = list;
    }

    public final void setNext(int next) {
        this.next = next;
    }
}
