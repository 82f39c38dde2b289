/*
 * Seven fixed values; reordering them changes each constant's ordinal and comparison order.
 */
package com.meltabex.station01.module.ballInfo;

public enum BallType {
    Room,
    Match,
    Odds,
    Analyst,
    Anchor,
    Live,
    Chat;
}
