/*
 * Holds a shared UTF-8 Charset for reading and writing message text.
 */
package com.ai.aif.log4x.util;

import java.nio.charset.Charset;

/**
 * 常用字符集
 */
public final class Charsets {

    public static final Charset UTF_8 = Charset.forName("UTF-8");

    private Charsets() {
    }
}
