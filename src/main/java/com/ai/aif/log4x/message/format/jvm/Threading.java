/*
 * Samples all live JVM threads through the ThreadMXBean and groups them into categories from the
 * thread-gathering configuration, which maps a category name to a name pattern. getThreading calls
 * findThreads to tag each thread with every category whose pattern matches its name.
 * getThreadingByType then counts total, busy and waiting threads per category into child Threading
 * objects stored in threadingMap. If any category is more than 90% busy, a stack dump of all
 * threads is attached to the outer object. JSON output comes from the getters, and threadingMap is
 * excluded.
 */
package com.ai.aif.log4x.message.format.jvm;

import com.ai.aif.log4x.Log4xManager;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.annotation.JsonIgnore;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.annotation.JsonProperty;
import com.ai.aif.log4x.util.Strings;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * JVM内部各种类型线程的状态信息
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
public class Threading {

    /**
     * One platform MXBean, shared by all calls and threads.
     */
    private static ThreadMXBean mxBean = ManagementFactory.getThreadMXBean();

    //线程类型
    protected String threadType;
    //该类型线程总数量
    protected long totalThreads;
    //该类型忙线程数量
    protected long busyThreads;
    //该类型等待线程数量
    protected long waitThreads;

    /**
     * Full thread dump text; set only on the outer object and only when some category is busy,
     * otherwise null.
     */
    protected String stack;

    /**
     * Category name to its counts; filled only on the object returned by getThreading, and a
     * category that no thread matched is absent.
     */
    protected Map<String, Threading> threadingMap = new HashMap<String, Threading>();


    private Threading() {
    }

    /**
     * 获取Threading
     *
     * @return 返回各类线程信息
     */
    public static Threading getThreading() {
        final Threading threading = new Threading();

        final List<WrappedThreadInfo> wrappedThreadInfoList = findThreads();

        boolean isThreadBusy = false;

        // Walks the configured category names, so a category matched by no thread yields null
        // below and is skipped.
        for (final String threadTypeName : Log4xManager.config().getThreadGatheringCategory().keySet()) {
            final Threading typeThreading = getThreadingByType(threadTypeName, wrappedThreadInfoList);
            if (typeThreading != null) {
                // Guards the division. With 10 threads, 10 busy gives 1.0 and marks the JVM busy,
                // while 9 busy gives exactly 0.9, which does not exceed the threshold.
                if (typeThreading.totalThreads > 0) {
                    //如果该分类繁忙线程数占该类线程总数的90%以上则认为该类线程繁忙
                    if ((float) typeThreading.busyThreads / typeThreading.totalThreads > 0.9f) {
                        isThreadBusy = true;
                    }
                }
                threading.threadingMap.put(threadTypeName, typeThreading);
            }
        }

        //如果忙，记录所有线程堆栈信息
        if (isThreadBusy) {
            // The dump is a separate MXBean call, so it can list threads that did not exist during
            // the counting above.
            threading.stack = getAllThreadInfo();
        }

        return threading;
    }

    private static String getAllThreadInfo() {
        final StringBuilder buf = new StringBuilder();

        // Depth Integer.MAX_VALUE asks for every stack frame, unlike findThreads, which asks for
        // none.
        final ThreadInfo[] allThreadInfo = mxBean.getThreadInfo(mxBean.getAllThreadIds(), Integer.MAX_VALUE);
        for (ThreadInfo threadInfo : allThreadInfo) {
            // A thread that ended after its id was taken has a null entry.
            if (threadInfo == null) {
                continue;
            }
            // Each entry is a line with the quoted name, id and state, then one tab-indented at
            // Class.method(File:line) line per frame, then a blank line.
            buf.append(Strings.dquote(threadInfo.getThreadName()));
            buf.append(" id=").append(threadInfo.getThreadId());
            buf.append(" state: ").append(threadInfo.getThreadState().name()).append(Strings.LINE_SEPARATOR);

            final StackTraceElement[] stacks = threadInfo.getStackTrace();
            for (StackTraceElement stack : stacks) {
                buf.append('\t').append("at ").append(stack.getClassName()).append(".").append(stack.getMethodName());
                buf.append("(").append(stack.getFileName()).append(":").append(stack.getLineNumber()).append(")");
                buf.append(Strings.LINE_SEPARATOR);
            }

            buf.append(Strings.LINE_SEPARATOR);
        }

        return buf.toString();
    }

    /**
     * 获取所有线程的信息
     *
     * @return List<WrappedThreadInfo>
     */
    private static synchronized List<WrappedThreadInfo> findThreads() {
        // Starts empty, so if the MXBean call throws, the loop sees no threads and no category is
        // reported; the method is synchronized on the class, so concurrent scans run one at a
        // time.
        ThreadInfo[] allThreadInfo = new ThreadInfo[0];
        try {
            // This overload returns thread info without stack traces, which is enough for names
            // and states.
            allThreadInfo = mxBean.getThreadInfo(mxBean.getAllThreadIds());
        } catch (Exception e) {
        }

        final List<WrappedThreadInfo> wrappedThreadInfoList = new ArrayList<WrappedThreadInfo>();

        for (ThreadInfo threadInfo : allThreadInfo) {
            if (threadInfo == null) {
                continue;
            }
            final String threadName = threadInfo.getThreadName();

            //返回所有符合种类的线程状态
            for (Map.Entry<String, String> entry: Log4xManager.config().getThreadGatheringCategory().entrySet()) {
                final String threadType = entry.getKey();
                // A thread whose name matches several categories gets one wrapper per category, so
                // it is counted in each.
                if (matches(threadName, entry.getValue())) {
                    wrappedThreadInfoList.add(new WrappedThreadInfo(threadType, threadInfo));
                }
            }
        }

        return wrappedThreadInfoList;
    }

    /**
     * Tries a plain substring test first and falls back to a regex find, so a pattern can match
     * either literally or as an expression; the regex is compiled anew on each call that reaches
     * it.
     */
    private static boolean matches(String value, String pattern) {
        if (value.contains(pattern)) {
            return true;
        }

        // Pattern, slow but may be necessary
        final Pattern p = Pattern.compile(pattern);
        return p.matcher(value).find();
    }

    /**
     * 根据线程分类获取统计结果
     *
     * @param threadType 线程种类
     * @param wtiList    ThreadInfo列表
     * @return Threading
     */
    private static Threading getThreadingByType(final String threadType, final List<WrappedThreadInfo> wtiList) {
        int totalThreadNum = 0;
        int busyThreadNum = 0;
        int waitThreadNum = 0;

        // Separates a category with no matching threads, which returns null, from one whose counts
        // are all zero.
        boolean hasType = false;

        for (WrappedThreadInfo wti : wtiList) {
            //过滤掉非本类型的线程
            if (!Strings.equals(threadType, wti.threadType)) {
                continue;
            }

            hasType = true;
            totalThreadNum++;
            // RUNNABLE and BLOCKED count as busy, and WAITING and TIMED_WAITING as waiting; NEW
            // and TERMINATED are counted only in the total, so the total can exceed busy plus
            // wait.
            switch (wti.threadInfo.getThreadState()) {
                case RUNNABLE:
                case BLOCKED:
                    busyThreadNum++;
                    break;
                case WAITING:
                case TIMED_WAITING:
                    waitThreadNum++;
                    break;
                case NEW:
                case TERMINATED:
                    break;
            }
        }

        if (!hasType) {
            return null;
        }

        final Threading threading = new Threading();
        threading.threadType = threadType;
        threading.totalThreads = totalThreadNum;
        threading.busyThreads = busyThreadNum;
        threading.waitThreads = waitThreadNum;

        return threading;
    }

    @JsonProperty(value = "name")
    public String getThreadType() {
        return threadType;
    }

    public void setThreadType(final String threadType) {
        this.threadType = threadType;
    }

    @JsonProperty(value = "total")
    public long getTotalThreads() {
        return totalThreads;
    }

    public void setTotalThreads(final long totalThreads) {
        this.totalThreads = totalThreads;
    }

    @JsonProperty(value = "busy")
    public long getBusyThreads() {
        return busyThreads;
    }

    public void setBusyThreads(final long busyThreads) {
        this.busyThreads = busyThreads;
    }

    @JsonProperty(value = "wait")
    public long getWaitThreads() {
        return waitThreads;
    }

    public void setWaitThreads(final long waitThreads) {
        this.waitThreads = waitThreads;
    }

    /**
     * Has no JsonProperty name, so Jackson serializes it under the default property name stack.
     */
    public String getStack() {
        return stack;
    }

    public void setStack(final String stack) {
        this.stack = stack;
    }

    @JsonIgnore
    public Map<String, Threading> getThreadingMap() {
        return threadingMap;
    }

    /**
     * Pairs a category name with one thread's info; the same ThreadInfo can sit in several
     * wrappers.
     */
    private static class WrappedThreadInfo {
        String threadType;
        ThreadInfo threadInfo;

        WrappedThreadInfo(final String threadType, final ThreadInfo threadInfo) {
            this.threadType = threadType;
            this.threadInfo = threadInfo;
        }
    }
}
