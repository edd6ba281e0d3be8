/*
 * Copies the heap MemoryUsage at the moment of the call into four byte counts. Field detection is
 * turned off, so Jackson writes them only through the getters. The numbers do not change after the
 * call.
 */
package com.ai.aif.log4x.message.format.jvm;

import com.ai.aif.log4x.deps.com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;

/**
 * JVM堆内存统计(字节)
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
public class HeapMemory {

    protected long init;
    protected long used;
    protected long committed;
    protected long max;

    private HeapMemory() {
    }

    public static HeapMemory getMemoryInfo() {
        final MemoryUsage usage = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        final HeapMemory heapMemory = new HeapMemory();
        // MemoryUsage gives -1 for init when the JVM does not define it, and that value is copied
        // as it is.
        heapMemory.init = usage.getInit();
        heapMemory.used = usage.getUsed();
        heapMemory.committed = usage.getCommitted();
        // max can also be -1 when undefined; used never exceeds committed.
        heapMemory.max = usage.getMax();
        return heapMemory;
    }

    public long getInit() {
        return init;
    }

    public long getUsed() {
        return used;
    }

    public long getCommitted() {
        return committed;
    }

    public long getMax() {
        return max;
    }
}
