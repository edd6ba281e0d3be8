/*
 * Returns a random type 4 UUID as its 36-character hyphenated string.
 */
package com.ai.aif.log4x.util;

import java.util.UUID;

/**
 * 生成唯一标识
 */
public final class UUIDFactory {

    private UUIDFactory() {
    }

    public static String createUUID() {
        return UUID.randomUUID().toString();
    }
}
