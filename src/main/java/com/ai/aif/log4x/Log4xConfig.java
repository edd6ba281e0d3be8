/*
 * Reads the agent settings from a Properties object, one field per property of the same name, with
 * defaults in the code. A switch read with no default is false when its key is absent, because
 * Boolean.parseBoolean(null) is false; only logEnabled and traceEnabled default to true. Keys
 * starting with the category prefix fill a map from thread type to a name rule. load supplies the
 * Properties from a classpath resource, and the setters let tests change sampling, filters and the
 * two switches while the program runs.
 */
package com.ai.aif.log4x;

import com.ai.aif.log4x.logging.tinylog.Logger;
import com.ai.aif.log4x.util.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * 日志代理配置：键名即属性名，缺省值写在代码中
 */
public class Log4xConfig {

    /**
     * The prefix is cut from the key, so threadGatheringCategory.waiter=log4x-test-waiter becomes
     * the map entry waiter -> log4x-test-waiter.
     */
    private static final String CATEGORY_PREFIX = "threadGatheringCategory.";

    private String sysCode;
    private String probeType;
    private String channel;
    /**
     * A sampleRatio value that is not a number makes Float.parseFloat throw NumberFormatException
     * out of the constructor.
     */
    private float sampleRatio;
    private List<String> filters;
    private boolean sqlParamCollectEnabled;
    private boolean threadGatheringEnabled;
    // 线程类型 -> 线程名匹配规则
    private Map<String, String> threadGatheringCategory = new HashMap<String, String>();
    private boolean dataSourceGatheringEnabled;
    private boolean selfMonitorEnabled;
    private int localBufferSize;
    private boolean logEnabled;
    private boolean traceEnabled;
    // 消息输出文件，每条消息一行JSON
    private String messageFile;

    public Log4xConfig(final Properties props) {
        sysCode = props.getProperty("sysCode");
        probeType = props.getProperty("probeType");
        channel = props.getProperty("channel");
        // With no key the ratio is 1, which Log4xConfigTest checks against the defaults.
        sampleRatio = Float.parseFloat(props.getProperty("sampleRatio", "1"));
        // The empty default gives an empty filter list, never null.
        setFilters(props.getProperty("filters", ""));
        // Any value other than "true", ignoring case, leaves this switch off.
        sqlParamCollectEnabled = Boolean.parseBoolean(props.getProperty("sqlParamCollectEnabled"));
        threadGatheringEnabled = Boolean.parseBoolean(props.getProperty("threadGatheringEnabled"));
        dataSourceGatheringEnabled = Boolean.parseBoolean(props.getProperty("dataSourceGatheringEnabled"));
        selfMonitorEnabled = Boolean.parseBoolean(props.getProperty("selfMonitorEnabled"));
        // A value that is not an integer throws NumberFormatException here, as with sampleRatio.
        localBufferSize = Integer.parseInt(props.getProperty("localBufferSize", "10000"));
        // With a default of "true", only a key that is present with a value other than "true"
        // turns logging off.
        logEnabled = Boolean.parseBoolean(props.getProperty("logEnabled", "true"));
        traceEnabled = Boolean.parseBoolean(props.getProperty("traceEnabled", "true"));
        messageFile = props.getProperty("messageFile", "log4x-messages.log");
        // stringPropertyNames also lists keys from the Properties' default table, so those
        // prefixed keys are collected too.
        for (final String key : props.stringPropertyNames()) {
            if (key.startsWith(CATEGORY_PREFIX)) {
                threadGatheringCategory.put(key.substring(CATEGORY_PREFIX.length()), props.getProperty(key));
            }
        }
    }

    /**
     * Reads the settings from a classpath resource; an absent resource gives the defaults.
     */
    public static Log4xConfig load(final String resource) {
        final Properties props = new Properties();
        // getResourceAsStream returns null for a missing resource, so props stays empty and every
        // field takes its default; try-with-resources closes the stream.
        try (InputStream in = Log4xConfig.class.getClassLoader().getResourceAsStream(resource)) {
            if (in != null) {
                props.load(in);
            }
        } catch (IOException e) {
            // A read failure is only logged; a config is still returned rather than an exception.
            Logger.warn(e, "Failed to read {}, the defaults are used.", resource);
        }
        return new Log4xConfig(props);
    }

    public String getSysCode() {
        return sysCode;
    }

    public String getProbeType() {
        return probeType;
    }

    public String getChannel() {
        return channel;
    }

    public float getSampleRatio() {
        return sampleRatio;
    }

    public void setSampleRatio(float sampleRatio) {
        this.sampleRatio = sampleRatio;
    }

    public List<String> getFilters() {
        return filters;
    }

    /**
     * @param filters regular expressions, comma-separated
     */
    public void setFilters(String filters) {
        // Each piece is trimmed and blank pieces are dropped, so "^a, select ," gives [^a,
        // select]; the list replaces the old one, and a null argument throws NullPointerException.
        final List<String> list = new ArrayList<String>();
        for (final String filter : filters.split(",")) {
            if (Strings.isNotBlank(filter)) {
                list.add(filter.trim());
            }
        }
        this.filters = list;
    }

    public boolean isSqlParamCollectEnabled() {
        return sqlParamCollectEnabled;
    }

    public boolean isThreadGatheringEnabled() {
        return threadGatheringEnabled;
    }

    /**
     * Returns the config's own map, so a change made by the caller changes the config.
     */
    public Map<String, String> getThreadGatheringCategory() {
        return threadGatheringCategory;
    }

    public boolean isDataSourceGatheringEnabled() {
        return dataSourceGatheringEnabled;
    }

    public boolean isSelfMonitorEnabled() {
        return selfMonitorEnabled;
    }

    public int getLocalBufferSize() {
        return localBufferSize;
    }

    public boolean isLogEnabled() {
        return logEnabled;
    }

    public void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

    public boolean isTraceEnabled() {
        return traceEnabled;
    }

    public void setTraceEnabled(boolean traceEnabled) {
        this.traceEnabled = traceEnabled;
    }

    public String getMessageFile() {
        return messageFile;
    }
}
