/*
 * Gives static access to the single Log4xConfig that is loaded when the class initializes, plus
 * shortcuts that read its log and trace switches.
 */
package com.ai.aif.log4x;

/**
 * 日志代理入口：配置与开关
 */
public final class Log4xManager {

    /**
     * Read once, from log4x.properties on the classpath.
     */
    private static final Log4xConfig CONFIG = Log4xConfig.load("log4x.properties");

    private Log4xManager() {
    }

    public static Log4xConfig config() {
        return CONFIG;
    }

    public static boolean isLogEnabled() {
        return CONFIG.isLogEnabled();
    }

    public static boolean isTraceEnabled() {
        return CONFIG.isTraceEnabled();
    }
}
