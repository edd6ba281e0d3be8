package com.ai.aif.log4x.message.format.misc;

import com.ai.aif.log4x.common.datetime.SysDate;
import com.ai.aif.log4x.util.RuntimeUtils;

/**
 * 该JVM内部的各种全局信息，常量属性，不会有变化
 */
public final class Server {
    //进程ID
    public static final int pid = RuntimeUtils.getPid();
    //进程启动时间戳
    public static final long bootTime = SysDate.currentTime();

    //host主机
    public static final String hostIp = RuntimeUtils.getHostIp();

    //当前服务名
    public static final String appName = RuntimeUtils.getCurrServerName();
}
