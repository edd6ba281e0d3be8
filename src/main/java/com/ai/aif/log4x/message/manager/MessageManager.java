/*
 * Base class for the senders. A subclass decides through isActive whether anything is written.
 * sendMessage stamps the time, turns the message into JSON bytes and appends them with a newline
 * to the file named in the config. The lock is static, so all managers in the JVM write one line
 * at a time.
 */
package com.ai.aif.log4x.message.manager;

import com.ai.aif.log4x.Log4xManager;
import com.ai.aif.log4x.common.datetime.SysDate;
import com.ai.aif.log4x.logging.tinylog.Logger;
import com.ai.aif.log4x.message.format.Message;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 消息发送基础类：每条消息以一行JSON追加到消息文件
 */
public abstract class MessageManager {

    /**
     * Shared by all managers, so lines from different threads do not interleave.
     */
    private static final Object FILE_LOCK = new Object();

    /**
     * @return true:发送消息;  false:不发送
     */
    public abstract boolean isActive();

    /**
     * 发送消息
     *
     * @param message 消息
     */
    public void sendMessage(final Message message) {
        // When the subclass is inactive the message is left unstamped and is not serialized.
        if (!isActive()) {
            return;
        }

        // The time is set before serializing so that msgTime appears in the written JSON.
        message.setMsgTime(SysDate.currentTime());
        // Serialization runs outside the lock, so only the file write is serialized across
        // threads.
        final byte[] json = message.toJsonBytes();
        final String file = Log4xManager.config().getMessageFile();
        synchronized (FILE_LOCK) {
            // The file is opened in append mode for each message and closed straight after, so it
            // is created on the first send and no handle stays open.
            try (OutputStream out = new FileOutputStream(file, true)) {
                out.write(json);
                out.write('\n');
            } catch (IOException e) {
                // An I/O failure is logged and the message is lost; the caller gets no exception.
                Logger.warn(e, "Failed to write a message to {}", file);
            }
        }
    }
}
