package com.meltabex.station01.entity;

/** The data of AliTokenData: an object-storage access token (no caller reads its fields). */
public class OssToken {
}
