/*
 * Checks the two sources of settings. One is the test classpath file read through Log4xManager;
 * the other is the code defaults from a resource that does not exist. It then checks filter
 * parsing.
 */
package com.ai.aif.log4x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class Log4xConfigTest {

    @Test
    public void settingsComeFromTheClasspathFileOrTheDefaults() {
        // These values come from the test copy of log4x.properties, including the waiter category
        // used by MetricTest.
        final Log4xConfig config = Log4xManager.config();
        assertEquals("test-channel", config.getChannel());
        assertEquals("target/test-messages.log", config.getMessageFile());
        assertEquals("log4x-test-waiter", config.getThreadGatheringCategory().get("waiter"));
        assertTrue(config.isThreadGatheringEnabled());

        // The resource is absent, so the stream is null and every field takes its default.
        final Log4xConfig defaults = Log4xConfig.load("absent.properties");
        assertNull(defaults.getChannel());
        assertEquals(1f, defaults.getSampleRatio(), 0f);
        assertTrue(defaults.getFilters().isEmpty());
        assertTrue(defaults.getThreadGatheringCategory().isEmpty());
        assertFalse(defaults.isSqlParamCollectEnabled());
        assertTrue(defaults.isTraceEnabled());
        assertTrue(defaults.isLogEnabled());

        // The blank piece after the last comma is dropped and the spaces are trimmed.
        defaults.setFilters("^a, select ,");
        assertEquals(Arrays.asList("^a", "select"), defaults.getFilters());
    }
}
