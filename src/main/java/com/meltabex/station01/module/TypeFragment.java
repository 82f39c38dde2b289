/*
 * Seven fixed values; reordering them changes each constant's ordinal and comparison order.
 */
package com.meltabex.station01.module;

public enum TypeFragment {
    Recent,
    Contact,
    Live,
    Me,
    Recommend,
    Match,
    Viewer;
}
