/*
 * Reads facts about the running process and host: the process id from the runtime name, the local
 * host address, and a server name from a system property.
 */
package com.ai.aif.log4x.util;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * 当前进程的运行信息
 */
public final class RuntimeUtils {

    private RuntimeUtils() {
    }

    /**
     * @return 进程ID, 取不到时为-1
     */
    public static int getPid() {
        // The runtime name is "pid@host" on the usual JVMs.
        final String name = ManagementFactory.getRuntimeMXBean().getName();
        try {
            // For "12345@host" this gives 12345; a name with no '@' makes substring throw, and a
            // non-numeric part throws NumberFormatException, and both give -1.
            return Integer.parseInt(name.substring(0, name.indexOf('@')));
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /**
     * @return 本机IP, 主机名无法解析时为回环地址
     */
    public static String getHostIp() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }

    /**
     * @return 系统属性server.name给出的当前服务名
     */
    public static String getCurrServerName() {
        // Null when the JVM was started without server.name.
        return System.getProperty("server.name");
    }
}
