/*
 * Checks two message types with no manager involved: the Monitoring counters and their JSON, and a
 * Trace whose serial, SQL, return code, business id and throwable each land in a named JSON part.
 * It also checks that a sub-trace keeps the trace id and extras and records its parent and caller,
 * and that Java serialization keeps the JSON the same.
 */
package com.ai.aif.log4x.message.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ai.aif.log4x.MessageFile;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class MessageFormatTest {

    @Test
    public void monitoringCountsAndResets() throws Exception {
        // The assertions below show the total starting at 5 and the JSON giving toKafka 1, toFile
        // 3 and discard 1.
        final Monitoring monitoring = new Monitoring("file", 5, 1, 3, 1);
        monitoring.incrementTotalMsgNum();
        // getAndReset returns 5 + 1 = 6 and sets the counter to zero, as the next line checks.
        assertEquals(6, monitoring.getAndResetTotalMsgNum());
        assertEquals(0, monitoring.getTotalMsgNum());
        assertEquals(500, monitoring.getLocalBufferSize());
        assertTrue(Monitoring.enabled());

        final JsonNode json = MessageFile.parse(monitoring.toJsonString());
        assertEquals("Monitor", json.get("msgType").asText());
        assertEquals(1, json.get("toKafka").asLong());
        assertEquals(3, json.get("toFile").asLong());
        assertEquals(1, json.get("discard").asLong());

        // After reset the file counter reads zero and the start time is set again.
        monitoring.reset();
        assertEquals(0, monitoring.getAndResetFileMsgNum());
        assertTrue(monitoring.getStartTime() > 0);
    }

    @Test
    public void traceRecordFillsItsPartsCopiesAndSerializes() throws Exception {
        final Trace trace = new Trace();
        trace.setServiceName("svc");
        trace.setSerialNo("sn1");
        trace.setSql("select 1");
        trace.setRetCode("0");
        trace.setBizId("b1");
        trace.setThrowable(new IllegalStateException("boom"));

        // The JSON groups fields into parts: the serial as sn, the SQL under spec, the return code
        // under rpc, the business id under ext, and the throwable under thrown.
        final JsonNode json = MessageFile.parse(trace.toJsonString());
        assertEquals("sn1", json.get("sn").asText());
        assertEquals("select 1", json.get("spec").get("sql").asText());
        assertEquals("0", json.get("rpc").get("retCode").asText());
        assertEquals("b1", json.get("ext").get("bizId").asText());
        assertEquals("java.lang.IllegalStateException", json.get("thrown").get("type").asText());
        assertEquals("boom", json.get("thrown").get("message").asText());
        // The exception was built in this test, so its printed stack names this class.
        assertTrue(json.get("thrown").get("stackTrace").asText().contains("MessageFormatTest"));
        // pid is written but bootTime is not, so the serialized form leaves some fields out.
        assertTrue(json.has("pid"));
        assertFalse(json.has("bootTime"));

        // The sub-trace keeps the trace id, takes the parent's id as its parent id, gets a new id,
        // uses the parent's service name as caller and copies the ext map.
        final Trace sub = trace.createSubTrace();
        assertEquals(trace.getTraceId(), sub.getTraceId());
        assertEquals(trace.getId(), sub.getParentId());
        assertNotEquals(trace.getId(), sub.getId());
        assertEquals("svc", sub.getCaller());
        assertEquals("b1", sub.getExtMap().get("bizId"));
        assertTrue(sub.isOld());

        // The round trip needs Trace and every part it holds, Thrown included, to be Serializable,
        // and the JSON must match after reading back.
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(trace);
        out.close();
        final Trace read = (Trace) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(trace.toJsonString(), read.toJsonString());
    }
}
