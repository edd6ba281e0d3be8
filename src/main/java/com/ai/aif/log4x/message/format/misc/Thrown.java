/*
 * Turns a throwable into three strings when it is built: class name, message and the printed stack
 * trace. The record can then be serialized and written as JSON without keeping the Throwable.
 */
package com.ai.aif.log4x.message.format.misc;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;

/**
 * 异常信息：类型、message和堆栈
 */
public class Thrown implements Serializable {

    private static final long serialVersionUID = 1L;

    private String type;
    private String message;
    private String stackTrace;

    public Thrown(final Throwable t) {
        this.type = t.getClass().getName();
        // This can be null when the throwable has no message.
        this.message = t.getMessage();
        final StringWriter writer = new StringWriter();
        // printStackTrace also writes the cause chain, so the string can hold several traces.
        t.printStackTrace(new PrintWriter(writer));
        this.stackTrace = writer.toString();
    }

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public String getStackTrace() {
        return stackTrace;
    }
}
