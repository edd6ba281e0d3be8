/*
 * Message manager whose active state follows Log4xManager's log-enabled switch.
 */
package com.ai.aif.log4x.message.manager;

import com.ai.aif.log4x.Log4xManager;

/**
 * 用于发送日志数据信息
 */
public class LogManager extends MessageManager {
    @Override
    public boolean isActive() {
        return Log4xManager.isLogEnabled();
    }
}
