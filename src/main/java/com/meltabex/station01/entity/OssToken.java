package com.meltabex.station01.entity;

/** The reply body of AliTokenData; nothing in the app reads its fields. */
public final class OssToken {
}
