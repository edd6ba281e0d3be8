/*
 * Drives the library once in one process and prints what it sent. It deletes the message file and
 * registers an H2 pool with DataSourceFactory, holding one connection open. One TraceManager then
 * builds a root trace with a SQL child, and a worker thread continues that trace from the context
 * string. A health trace, a failed trace and a raw log follow, and last the heartbeat JSON and
 * every line of the message file are printed. Each message goes to the file named by
 * Log4xManager.config(), so the final read lists the messages in the order they were written.
 */
package com.ai.aif.log4x.example;

import com.ai.aif.log4x.Log4xManager;
import com.ai.aif.log4x.message.format.Log;
import com.ai.aif.log4x.message.format.Metric;
import com.ai.aif.log4x.message.format.Trace;
import com.ai.aif.log4x.message.manager.LogManager;
import com.ai.aif.log4x.message.manager.TraceManager;
import com.ai.aif.log4x.util.Charsets;
import com.ai.appframe2.complex.datasource.DataSourceFactory;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;

import org.apache.commons.dbcp.BasicDataSource;

/**
 * Uses log4x as a host application does, then prints the heartbeat and the sent messages.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        final File messageFile = new File(Log4xManager.config().getMessageFile());
        // MessageManager appends to this file, so deleting it first keeps lines from earlier runs
        // out of the printout; delete on an absent file just returns false.
        messageFile.delete();

        // The host's pool, registered in AppFrame2 (here its stand-in), with one connection taken.
        final BasicDataSource dataSource = new BasicDataSource();
        dataSource.setDriverClassName("org.h2.Driver");
        dataSource.setUrl("jdbc:h2:mem:example");
        DataSourceFactory.getDataSource().addDataSource("example", dataSource.getUrl(), dataSource);
        // The connection stays open until after the heartbeat, so the pool shows one active
        // connection, as MetricTest checks for a held connection.
        final Connection connection = dataSource.getConnection();

        final TraceManager tm = new TraceManager();
        final Trace root = tm.getTrace();
        root.setServiceName("order.create");
        tm.startTrace(root);

        final Trace sql = tm.getTrace();
        sql.setServiceName("order.insert");
        sql.setSql("insert into orders(id, item) values(?, ?)");
        // Parameters are gathered on the manager by index and copied into the trace by
        // fillSqlParam, so both must be added before that call.
        tm.addSqlParam(1, "42");
        tm.addSqlParam(2, "book");
        tm.fillSqlParam(sql);
        // The root is still current here, so this trace starts as its child.
        tm.startTrace(sql);
        // This finishes only the SQL child; the root stays current for the worker and for the
        // traces after it.
        tm.finishTrace(true);

        // The context string carries the trace to another thread, as it would to another process.
        final String context = tm.getTraceContextString();
        System.out.println("context: " + context);
        final Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                final TraceManager there = new TraceManager();
                // The context has to be reset before getTrace, so that the new trace takes the
                // root's trace id and the root's id as its parent.
                there.resetTraceContext(context);
                final Trace continued = there.getTrace();
                continued.setServiceName("stock.reserve");
                there.startTrace(continued);
                there.finishTrace(true);
            }
        });
        worker.start();
        worker.join();
        tm.finishTrace(true);

        // Dropped by the filter ^health.
        final Trace health = tm.getTrace();
        health.setServiceName("health.check");
        tm.startTrace(health);
        tm.finishTrace(true);

        final Trace failed = tm.getTrace();
        failed.setServiceName("order.notify");
        failed.setThrowable(new IllegalStateException("mail server down"));
        // logTrace writes the trace at once, without startTrace or finishTrace; the throwable goes
        // into the thrown part with type, message and stack.
        tm.logTrace(failed);

        // The Log's text is written unchanged as one line, as LogManagerTest checks.
        new LogManager().sendMessage(new Log("{\"level\":\"INFO\",\"text\":\"order 42 created\"}"));

        System.out.println("heartbeat: " + Metric.heartbeat().toJsonString());
        // The pool is closed only after the heartbeat, so the active count above included this
        // connection.
        connection.close();
        dataSource.close();
        System.out.println("sent:");
        for (final String line : Files.readAllLines(messageFile.toPath(), Charsets.UTF_8)) {
            System.out.println(line);
        }
    }
}
