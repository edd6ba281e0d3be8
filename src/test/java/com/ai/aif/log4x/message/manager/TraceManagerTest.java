/*
 * Tests TraceManager by reading the message file. It covers nesting with startTrace and
 * finishTrace, immediate sending with logTrace, and context strings across threads. It also covers
 * sampling by ratio, regex filters on service names and SQL, gathering SQL parameters, and the
 * null trace when tracing is off. Several tests change the shared config, so tearDown restores
 * ratio 1, no filters and tracing on, and rebuilds the manager's filters. clear runs before and
 * after each test, and contextStringContinuesTheTraceOnAnotherThread shows it drops the current
 * trace and the trace id.
 */
package com.ai.aif.log4x.message.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ai.aif.log4x.Log4xManager;
import com.ai.aif.log4x.MessageFile;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.databind.JsonNode;
import com.ai.aif.log4x.message.format.NullTrace;
import com.ai.aif.log4x.message.format.Trace;
import com.ai.aif.log4x.message.format.TraceContext;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TraceManagerTest {

    private TraceManager tm;

    @Before
    public void setUp() {
        MessageFile.clear();
        tm = new TraceManager();
        // Starting with no current trace means the first start in a test makes a root.
        tm.clear();
    }

    @After
    public void tearDown() {
        Log4xManager.config().setSampleRatio(1);
        Log4xManager.config().setFilters("");
        Log4xManager.config().setTraceEnabled(true);
        // The tests always call resetFilters after changing the filters in the config, so here the
        // empty filter list is applied again.
        tm.resetFilters();
        tm.clear();
        tm.clearSqlParam();
    }

    private Trace start(final String serviceName) {
        final Trace trace = tm.getTrace();
        trace.setServiceName(serviceName);
        tm.startTrace(trace);
        return trace;
    }

    /**
     * Clears the file, starts and finishes count roots, and returns how many lines were written,
     * which is how many roots passed sampling.
     */
    private int sentRoots(final int count) throws Exception {
        MessageFile.clear();
        for (int i = 0; i < count; i++) {
            start("root");
            tm.finishTrace(true);
        }
        return MessageFile.read().size();
    }

    @Test
    public void callTreeSendsRootAndChild() throws Exception {
        final Trace root = start("a");
        final Trace child = start("b");
        assertSame(child, tm.getCurrentTrace());
        // Finishing with false records success false on the child, and the parent becomes current
        // again.
        tm.finishTrace(false);
        tm.finishTrace(true);

        final List<JsonNode> sent = MessageFile.read();
        assertEquals(2, sent.size());
        // The child finishes first, so its line comes first.
        final JsonNode childJson = sent.get(0);
        final JsonNode rootJson = sent.get(1);
        assertEquals(child.getId(), childJson.get("id").asText());
        assertEquals(root.getId(), childJson.get("pid").asText());
        assertEquals(root.getTraceId(), childJson.get("traceId").asText());
        assertEquals("a", childJson.get("caller").asText());
        assertFalse(childJson.get("success").asBoolean());
        assertTrue(rootJson.get("success").asBoolean());
        // A root has no parent, so pid is written as JSON null.
        assertTrue(rootJson.get("pid").isNull());
        // The channel comes from the test config.
        assertEquals("test-channel", rootJson.get("channel").asText());
        assertTrue(rootJson.get("elapsedTime").asInt() >= 0);
        assertTrue(rootJson.get("msgTime").asLong() > 0);
        // Once the root is finished the current trace is the null trace, not Java null.
        assertTrue(tm.getCurrentTrace().isNull());
    }

    @Test
    public void logTraceSendsAtOnceButNeverNull() throws Exception {
        final Trace trace = tm.getTrace();
        trace.setServiceName("single");
        tm.logTrace(trace);
        // Both a Java null and a NullTrace are skipped, so only one line is written.
        tm.logTrace(null);
        tm.logTrace(new NullTrace());

        final List<JsonNode> sent = MessageFile.read();
        assertEquals(1, sent.size());
        assertEquals("single", sent.get(0).get("serviceName").asText());
        assertTrue(sent.get(0).get("success").asBoolean());
    }

    @Test
    public void contextStringContinuesTheTraceOnAnotherThread() throws Exception {
        final Trace root = start("caller");
        root.setSerialNo("sn1");
        final String context = tm.getTraceContextString();
        // Center, channel and region are null, so the eight-field string ends in "###"; the sample
        // flag is 1.
        assertEquals(root.getTraceId() + "#" + root.getId() + "#1#sn1#caller###", context);

        final AtomicReference<String> traceIdThere = new AtomicReference<String>();
        final Thread other = new Thread(new Runnable() {
            @Override
            public void run() {
                final TraceManager there = new TraceManager();
                // A new manager on another thread picks up the trace id and parent from the string
                // alone.
                there.resetTraceContext(context);
                traceIdThere.set(there.getTraceId());
                final Trace continued = there.getTrace();
                continued.setServiceName("callee");
                there.startTrace(continued);
                there.finishTrace(true);
            }
        });
        other.start();
        other.join();

        assertEquals(root.getTraceId(), traceIdThere.get());
        final JsonNode sent = MessageFile.read().get(0);
        assertEquals(root.getTraceId(), sent.get("traceId").asText());
        // The continued trace has the root's id as its parent, the root's service name as caller
        // and the root's serial number.
        assertEquals(root.getId(), sent.get("pid").asText());
        assertEquals("caller", sent.get("caller").asText());
        assertEquals("sn1", sent.get("sn").asText());

        // clear drops the current trace and the trace id.
        tm.clear();
        assertTrue(tm.getCurrentTrace().isNull());
        assertNull(tm.getTraceId());

        final TraceContext given = root.getTraceContext();
        // The given object is kept as it is, not copied, and the next trace gets the root's id as
        // its parent.
        tm.resetTraceContext(given);
        assertSame(given, tm.getTraceContext());
        assertEquals(root.getId(), tm.getTrace().getParentId());
    }

    @Test
    public void badContextStringsStartANewRootOrAreNotSent() throws Exception {
        // An empty string gives an inactive context.
        tm.resetTraceContext("");
        assertFalse(tm.getTraceContext().isActive());
        // Seven fields, one short of the eight written, also give an inactive context, so the next
        // trace is a fresh root and t and p are not used.
        tm.resetTraceContext("t#p#1#sn#svc#center#channel");
        assertFalse(tm.getTraceContext().isActive());
        final Trace root = tm.getTrace();
        assertNull(root.getParentId());
        assertNotEquals("t", root.getTraceId());

        // Eight fields but a non-numeric flag "x": the flag becomes -1, while the parent p is
        // still used.
        tm.resetTraceContext("t#p#x#sn#svc#center#channel#region");
        assertEquals(-1, tm.getTraceContext().getSampleFlag());
        final Trace unsent = start("unsent");
        assertEquals("p", unsent.getParentId());
        // With flag -1 nothing is written, even though the trace finished successfully.
        tm.finishTrace(true);
        assertTrue(MessageFile.read().isEmpty());
    }

    @Test
    public void samplingSendsPartOfTheTraces() throws Exception {
        // Ratio 0.5 sends one root in ceil(1 / 0.5) = 2, so 4 roots give 2 lines.
        Log4xManager.config().setSampleRatio(0.5f);
        assertEquals(2, sentRoots(4));
        // A ratio of 0 sends every root, 3 of 3, rather than none.
        Log4xManager.config().setSampleRatio(0);
        assertEquals(3, sentRoots(3));
    }

    @Test
    public void samplingSendsOneInCeilOfInverseRatio() throws Exception {
        // 0.3 sends one in ceil(3.33) = 4, not one in 3.
        Log4xManager.config().setSampleRatio(0.3f);
        // Twelve roots at one in four give 12 / 4 = 3 lines.
        assertEquals(3, sentRoots(12));
    }

    @Test
    public void filtersDropMatchingServicesAndSql() throws Exception {
        // The first filter matches service names starting with skip; in the second, "\\*" reaches
        // the regex as \*, a literal star.
        Log4xManager.config().setFilters("^skip,select \\* from secret");
        tm.resetFilters();

        // skipMe matches ^skip, so this root is not written.
        start("skipMe");
        tm.finishTrace(true);

        start("kept");
        final Trace sql = tm.getTrace();
        sql.setServiceName("query");
        // Upper case and leading spaces still match the lower-case filter, as
        // filterMatchesLowerCaseSqlOfARootTrace also shows.
        sql.setSql("  SELECT * FROM SECRET where id = ?");
        // The filter is checked before startTrace, which gives the child's flag before it becomes
        // current.
        tm.checkFilter(sql);
        tm.startTrace(sql);
        tm.finishTrace(true);
        tm.finishTrace(true);

        final List<JsonNode> sent = MessageFile.read();
        // The filtered child is not written but its parent kept is, so filtering does not spread
        // upward.
        assertEquals(1, sent.size());
        assertEquals("kept", sent.get(0).get("serviceName").asText());
    }

    @Test
    public void filterMatchesLowerCaseSqlOfARootTrace() throws Exception {
        Log4xManager.config().setFilters("delete from");
        tm.resetFilters();
        final Trace trace = tm.getTrace();
        trace.setServiceName("dao");
        trace.setSql(" DELETE FROM t ");
        tm.startTrace(trace);
        // A filtered root gets sample flag -1, the same mark as an unsent context.
        assertEquals(-1, trace.getSampleFlag());
    }

    @Test
    public void sqlParamsAreJoinedPerIndexAndCleared() throws Exception {
        // Indexes may come in any order and repeat: values at one index are joined with '|', and
        // the list follows index order, giving ["a|b","c"].
        tm.addSqlParam(3, "c");
        tm.addSqlParam(1, "a");
        tm.addSqlParam(1, "b");
        final Trace trace = tm.getTrace();
        tm.fillSqlParam(trace);
        tm.logTrace(trace);

        final Trace next = tm.getTrace();
        // Nothing was added since logTrace, so no sqlParam is filled in.
        tm.fillSqlParam(next);
        assertNull(next.getSpecAttrMap().get("sqlParam"));

        tm.addSqlParam(1, "dropped");
        // clearSqlParam drops pending values, so the next fill adds nothing.
        tm.clearSqlParam();
        tm.fillSqlParam(next);
        assertNull(next.getSpecAttrMap().get("sqlParam"));

        final JsonNode params = MessageFile.read().get(0).get("spec").get("sqlParam");
        assertEquals("[\"a|b\",\"c\"]", params.toString());
    }

    @Test
    public void disabledTracingGivesTheNullTraceAndSendsNothing() throws Exception {
        // With tracing off, getTrace returns the null trace, which is also current and ignores
        // setSql.
        Log4xManager.config().setTraceEnabled(false);
        final Trace trace = tm.getTrace();
        assertTrue(trace.isNull());
        assertSame(trace, tm.getCurrentTrace());
        trace.setSql("select 1");
        assertTrue(trace.getSpecAttrMap().isEmpty());

        tm.startTrace(trace);
        tm.finishTrace(true);
        // Even a real Trace passed to logTrace is not written while tracing is off.
        tm.logTrace(new Trace());
        assertTrue(MessageFile.read().isEmpty());
    }
}
