/*
 * Returns the current time in milliseconds from System.currentTimeMillis.
 */
package com.ai.aif.log4x.common.datetime;

/**
 * 系统时间
 */
public final class SysDate {

    private SysDate() {
    }

    /**
     * @return 当前时间(毫秒)
     */
    public static long currentTime() {
        return System.currentTimeMillis();
    }
}
