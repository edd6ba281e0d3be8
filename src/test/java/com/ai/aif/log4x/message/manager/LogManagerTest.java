/*
 * Checks that LogManager writes a Log's JSON text unchanged as one line, and that nothing is
 * written while logging is off. The file is cleared before each test, and the shared switch is
 * turned back on after each one.
 */
package com.ai.aif.log4x.message.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ai.aif.log4x.Log4xManager;
import com.ai.aif.log4x.MessageFile;
import com.ai.aif.log4x.message.format.Log;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LogManagerTest {

    @Before
    public void setUp() {
        MessageFile.clear();
    }

    @After
    public void tearDown() {
        // The switch lives in the shared static config, so leaving it off would silence logging in
        // every later test.
        Log4xManager.config().setLogEnabled(true);
    }

    @Test
    public void sendsTheLogContentAsItIs() throws Exception {
        // The non-ASCII text has to survive both the bytes written and the UTF-8 read in
        // MessageFile.
        final String json = "{\"level\":\"INFO\",\"text\":\"中文\"}";
        final Log log = new Log(json);
        new LogManager().sendMessage(log);
        assertEquals(Collections.singletonList(json), MessageFile.lines());
        // A Log reports its type as Log.
        assertTrue(log.sameType("Log"));
    }

    @Test
    public void sendsNothingWhileLoggingIsOff() throws Exception {
        Log4xManager.config().setLogEnabled(false);
        new LogManager().sendMessage(new Log("{}"));
        assertTrue(MessageFile.lines().isEmpty());
    }
}
