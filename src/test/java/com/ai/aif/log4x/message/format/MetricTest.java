/*
 * Checks the heartbeat metric and thread sampling against threads whose state is known: a waiter
 * parked on a latch, and a spinner kept busy in a yield loop. An H2 pool with one connection held
 * is checked as well. The waiter's name fits the test config's waiter category, and the assertions
 * show that a category is listed only when it has threads. A stack dump appears only once some
 * thread is busy. tearDown releases both threads after each test, so none is left running.
 */
package com.ai.aif.log4x.message.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ai.aif.log4x.MessageFile;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.databind.JsonNode;
import com.ai.aif.log4x.message.format.jvm.Threading;
import com.ai.appframe2.complex.datasource.DataSourceFactory;

import java.sql.Connection;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.dbcp.BasicDataSource;
import org.junit.After;
import org.junit.Test;

public class MetricTest {

    /**
     * A count of one keeps the waiter parked until tearDown counts down.
     */
    private final CountDownLatch stop = new CountDownLatch(1);
    /**
     * volatile makes the false written by tearDown visible to the spinner, so its loop ends and
     * join returns.
     */
    private volatile boolean spinning = true;
    private Thread waiter;
    private Thread spinner;

    @After
    public void tearDown() throws InterruptedException {
        stop.countDown();
        spinning = false;
        // Each test calls startWaiter, so waiter is set; only one test starts a spinner, hence the
        // null check.
        waiter.join();
        if (spinner != null) {
            spinner.join();
        }
    }

    private void startWaiter() throws InterruptedException {
        waiter = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    stop.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }, "log4x-test-waiter");
        waiter.start();
        // Polling every 5 ms until the waiter is parked in await means the sample counts it as
        // waiting, not as new or running.
        while (waiter.getState() != Thread.State.WAITING) {
            Thread.sleep(5);
        }
    }

    @Test
    public void heartbeatHasJvmThreadAndPoolEntries() throws Exception {
        startWaiter();
        final BasicDataSource dataSource = new BasicDataSource();
        dataSource.setDriverClassName("org.h2.Driver");
        dataSource.setUrl("jdbc:h2:mem:metric");
        // The pool is registered under the name main, which is the name the ds entry reports.
        DataSourceFactory.getDataSource().addDataSource("main", dataSource.getUrl(), dataSource);
        // Holding this connection is what makes the pool report active 1 and idle 0 below.
        final Connection connection = dataSource.getConnection();
        try {
            final JsonNode json = MessageFile.parse(Metric.heartbeat().toJsonString());
            assertTrue(json.get("time").asLong() > 0);
            assertTrue(json.get("gc").has("count"));
            assertTrue(json.get("heap").get("used").asLong() > 0);

            // Only the waiter category has a thread here, so there is one entry.
            assertEquals(1, json.get("thread").size());
            final JsonNode thread = json.get("thread").get(0);
            assertEquals("waiter", thread.get("name").asText());
            // The parked waiter counts toward total and wait but not toward busy.
            assertEquals(1, thread.get("total").asInt());
            assertEquals(0, thread.get("busy").asInt());
            assertEquals(1, thread.get("wait").asInt());

            assertEquals(1, json.get("ds").size());
            final JsonNode pool = json.get("ds").get(0);
            assertEquals("main", pool.get("name").asText());
            assertEquals(1, pool.get("active").asInt());
            assertEquals(0, pool.get("idle").asInt());
            assertEquals(1, pool.get("maxActive").asInt());
        } finally {
            connection.close();
            dataSource.close();
        }
    }

    @Test
    public void threadStacksAreTakenOnlyWhenACategoryIsBusy() throws Exception {
        startWaiter();
        Threading threading = Threading.getThreading();
        // With only a parked thread there is no spinner entry and no stack dump.
        assertFalse(threading.getThreadingMap().containsKey("spinner"));
        assertNull(threading.getStack());

        spinner = new Thread(new Runnable() {
            @Override
            public void run() {
                while (spinning) {
                    Thread.yield();
                }
            }
        }, "log4x-test-spinner");
        spinner.start();
        // The running spinner gives a busy count of 1, and that busy thread causes the stack dump.
        threading = Threading.getThreading();
        assertEquals(1, threading.getThreadingMap().get("spinner").getBusyThreads());
        assertNotNull(threading.getStack());
        // The dump writes thread names in double quotes, so the quoted name proves the spinner's
        // stack is included.
        assertTrue(threading.getStack().contains("\"log4x-test-spinner\""));
    }
}
