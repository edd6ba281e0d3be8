/*
 * Takes a snapshot of garbage collection totals by adding up count and time over each collector
 * MXBean at the moment getGarbageCollector runs. Field detection is turned off, so Jackson writes
 * the values through the getters as count and time. The totals grow over the JVM's life and are
 * not reset here.
 */
package com.ai.aif.log4x.message.format.jvm;

import com.ai.aif.log4x.deps.com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;

/**
 * JVM垃圾回收统计，各回收器之和
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
public class GarbageCollector {

    //回收次数
    protected long count;
    //回收耗时(毫秒)
    protected long time;

    private GarbageCollector() {
    }

    public static GarbageCollector getGarbageCollector() {
        final GarbageCollector gc = new GarbageCollector();
        // Each call starts from zero and sums afresh, so two snapshots can be subtracted to get
        // the activity between them.
        for (GarbageCollectorMXBean mxBean : ManagementFactory.getGarbageCollectorMXBeans()) {
            // A collector that does not report a value gives -1, which is not counted.
            gc.count += Math.max(0, mxBean.getCollectionCount());
            // Collection time is in milliseconds, and a value of -1 is clamped to zero like the
            // count.
            gc.time += Math.max(0, mxBean.getCollectionTime());
        }
        return gc;
    }

    public long getCount() {
        return count;
    }

    public long getTime() {
        return time;
    }
}
