/*
 * Tracks call traces per thread and passes finished ones to the inherited sendMessage. Each thread
 * keeps a stack of open Trace objects. getTrace makes a child of the stack top, or a new trace
 * linked to an incoming TraceContext; startTrace times it, decides sampling and pushes it;
 * finishTrace or flushTrace pops it and sends it only when its sample flag is 1. The context, a
 * per-thread NullTrace returned while tracing is off, and collected SQL parameters also live in
 * thread locals, while the filter patterns and sampling counter are static and shared across
 * threads.
 */
package com.ai.aif.log4x.message.manager;

import com.ai.aif.log4x.Log4xManager;
import com.ai.aif.log4x.common.datetime.SysDate;
import com.ai.aif.log4x.logging.tinylog.Logger;
import com.ai.aif.log4x.message.format.NullTrace;
import com.ai.aif.log4x.message.format.Trace;
import com.ai.aif.log4x.message.format.TraceContext;
import com.ai.aif.log4x.util.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * 用于发送调用跟踪日志
 */
public class TraceManager extends MessageManager {

    private static volatile ThreadLocal<Stack<Trace>> traceStackThreadLocal = new ThreadLocal<Stack<Trace>>();

    private static volatile ThreadLocal<TraceContext> contextThreadLocal = new ThreadLocal<TraceContext>();

    private static volatile ThreadLocal<NullTrace> nullTraceThreadLocal = new ThreadLocal<NullTrace>();

    private static volatile ThreadLocal<TreeMap<Integer, List<String>>> sqlParamThreadLocal = new ThreadLocal<TreeMap<Integer, List<String>>>();

    /**
     * Shared sampling counter for all threads and instances; starts at 1 and advances once per
     * trace that reaches the ratio check.
     */
    private static AtomicInteger m_count = new AtomicInteger(1);
    /**
     * Static and shared by all instances. Every constructor call and every resetFilters rebuilds
     * it from config and swaps in the new list whole, so a match never sees it half built.
     */
    private static volatile List<Pattern> patterns = new ArrayList<Pattern>();

    /**
     * Each new instance recompiles the shared filter list from current config, replacing it for
     * every instance.
     */
    public TraceManager() {
        resetFilters();
    }

    @Override
    public boolean isActive() {
        return Log4xManager.isTraceEnabled();
    }

    /**
     * 调用栈入栈 
     *
     * @param trace 入栈的Trace对象
     */
    private void pushTrace(final Trace trace) {
        // Each thread's stack is created lazily on its first push.
        if (traceStackThreadLocal.get() == null) {
            traceStackThreadLocal.set(new Stack<Trace>());
        }
        traceStackThreadLocal.get().push(trace);
    }

    /**
     * Returns null on an empty or missing stack, so a finish without a matching start is ignored;
     * the missing case also creates the stack.
     */
    private Trace popTrace() {
        if (traceStackThreadLocal.get() == null) {
            traceStackThreadLocal.set(new Stack<Trace>());
            return null;
        } else if (traceStackThreadLocal.get().isEmpty()) {
            return null;
        }

        return traceStackThreadLocal.get().pop();
    }

    /**
     * Same null rules as popTrace but leaves the top in place; getTrace, getCurrentTrace and
     * getTraceContext use it to see the innermost open trace.
     */
    private Trace peekTrace() {
        if (traceStackThreadLocal.get() == null) {
            traceStackThreadLocal.set(new Stack<Trace>());
            return null;
        } else if (traceStackThreadLocal.get().isEmpty()) {
            return null;
        }

        return traceStackThreadLocal.get().peek();
    }

    /**
     * 开始跟踪
     *
     * @param trace Trace对象
     */
    public void startTrace(final Trace trace) {
        // With tracing off, the trace is neither timed nor pushed. Sampling is decided before the
        // push and only here, so the flag stored on the stacked trace later decides whether
        // flushTrace sends it.
        if (!isActive()) {
            return;
        }

        //记录开始时间
        trace.tickTime();

        //处理跟踪ID
        handleTraceId(trace);

        //处理采样标记
        handleSampleFlag(trace);
        
        //调用入栈
        pushTrace(trace);
    }

    /**
     * 结束跟踪
     *
     * @param isSuccess  是否成功
     */
    public void finishTrace(final boolean isSuccess) {
        // If tracing was switched off between start and finish, the trace is not popped and stays
        // on the stack until clear.
        if (!isActive()) {
            return;
        }

        // The peek only tests for an open trace; flushTrace does the pop.
        final Trace trace = peekTrace();
        if (trace != null) {
            flushTrace(isSuccess);
        }
    }

    /**
     * Public, so callers can flush without the peek; the trace is popped whatever its sample flag.
     */
    public void flushTrace(final boolean isSuccess) {
        if (!isActive()) {
            return;
        }

        final Trace trace = popTrace();
        if (trace == null) { // 只设置了开始符号
            return;
        }

        // Only flag 1 is sent; any other value, such as -1 from filtering or sampling, drops the
        // popped trace.
        if (trace.getSampleFlag() == 1) {
            trace.setSuccess(isSuccess);
            // The long difference from the start time recorded by tickTime is narrowed to int.
            trace.setElapsedTime((int) (SysDate.currentTime() - trace.getStartTime()));
            Logger.debug("Flush the trace: {}", trace);
            
            //设置chanel为当前配置的通道值
            if (Strings.isBlank(trace.getChannel())) {
                // A channel already set on the trace wins over the configured default.
                trace.setChannel(Log4xManager.config().getChannel());
            }

            //发送trace
            sendTrace(trace);
        } else {
            Logger.debug("No need to flush the trace: {}", trace);
        }
    }

    /**
     * 记录一条trace日志
     *
     * @param trace Trace对象
     */
    public void logTrace(final Trace trace) {
        if (!isActive()) {
            return;
        }

        // Single traces bypass the stack and the sample flag: they are timed, marked successful
        // and sent at once.
        if (trace == null || trace.sameType("NullTrace")) {
            return;
        }

        trace.tickTime();

        //处理跟踪ID
        handleTraceId(trace);
        trace.setSuccess(true);

        //发送trace
        sendTrace(trace);

        Logger.debug("Log a single trace: {}", trace);
    }

    private void handleTraceId(final Trace trace) {
        // Only logs; no trace id is assigned here.
        if (trace != null && trace.isNew()) {
            Logger.debug("Handle traceId, do nothing.");
        }
    }

    private void handleSampleFlag(final Trace trace) {
        // Runs only for an undecided flag 0, so a flag set earlier is kept.
        if (trace.getSampleFlag() == 0) {
            // A filter match suppresses the trace before the ratio check, so it does not advance
            // the sampling counter.
            if (matchFilter(trace)) {//匹配
            	trace.setSampleFlag(-1);
                return;
            }         	

            final float sampleRatio = Log4xManager.config().getSampleRatio();

            if (sampleRatio >= 1.0f) {//100% 下全部发送
                trace.setSampleFlag(1);
            } else if (sampleRatio > 0) { //根据规则判断发送
                // Samples one in ceil(1/ratio) counter values across all threads. Ratio 0.25
                // selects every 4th value (4, 8, ...), and ratio 0.3 gives 1/0.3 = 3.33, rounded
                // up to 4, so also one in 4.
                if (m_count.getAndIncrement() % (int) Math.ceil(1 / sampleRatio) == 0) {
                    trace.setSampleFlag(1);
                } else {
                    trace.setSampleFlag(-1);
                }
            } else { //为0或负数时全部发送
                trace.setSampleFlag(1);
            }
        }
    }

    /**
     * 根据serviceName和SQL语句判断是否需要过滤
     *
     * @param trace   Trace对象
     * @return 匹配到过滤规则时返回true
     */
    private boolean matchFilter(final Trace trace) {
        // For each pattern in order, the service name is tested first and then the trimmed,
        // lower-cased SQL; the first hit returns true.
        if (patterns.size() > 0) {
            for (Pattern p : patterns) {
                if (p.matcher(trace.getServiceName()).find()) {
                    Logger.debug("Filter matched by serviceName: [{}]", trace.getServiceName());
                    return true;
                } else {
                    final String sql = trace.getSql();
                    // SQL is lower-cased before matching, so a SQL filter must be written in lower
                    // case to match, while service names are matched as given.
                    if (Strings.isNotBlank(sql) && p.matcher(sql.trim().toLowerCase()).find()) {
                        Logger.debug("Filter matched by SQL: [{}]", sql);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 根据serviceName和SQL语句判断是否需要过滤, 匹配时关闭采样
     *
     * @param trace   Trace对象
     */
    public void checkFilter(final Trace trace) {
        // Uses the same matching as matchFilter but sets flag -1 directly. It can run after
        // startTrace has sampled a trace in, and then flushTrace will not send it.
        if (patterns.size() > 0) {
            for (Pattern p : patterns) {
                if (p.matcher(trace.getServiceName()).find()) {
                    Logger.debug("Filter matched by serviceName: [{}]", trace.getServiceName());
            		trace.setSampleFlag(-1);
                    return;
                } else {
                    final String sql = trace.getSql();
                    if (Strings.isNotBlank(sql) && p.matcher(sql.trim().toLowerCase()).find()) {
                        Logger.debug("Filter matched by SQL: [{}]", sql);
                		trace.setSampleFlag(-1);
                        return;
                    }
                }
            }
        }
    }

    /**
     * 发送跟踪信息
     *
     * @param trace Trace 对象
     */
    private void sendTrace(final Trace trace) {
        sendMessage(trace);
    }

    /**
     * 产生Trace对象：有上级trace时产生子trace，否则新建
     *
     * @return Trace
     */
    public Trace getTrace() {
        // With tracing off, callers get this thread's NullTrace rather than null.
        if (!isActive()) {
            Logger.debug("Tracing is disabled, return null trace.");
            return getNullTrace();
        }

        //如果存在上一级trace, 则产生子segment
        Trace trace = peekTrace();
        // The new trace is not pushed here; it becomes the stack top only when passed to
        // startTrace.
        if (trace != null) {
            trace = trace.createSubTrace();
            Logger.debug("Create a subTrace from parent: {}", trace);
        } else { //无上级trace, 则判断是否已有传递过来的Context, 有则产生子trace
            trace = getNewTrace();

            // innerTraceContext creates a fresh context when the thread has none; only a context
            // marked active by resetTraceContext turns the new trace into a sub-trace.
            final TraceContext traceContext = innerTraceContext();
            if (traceContext.isActive()) {
                trace.convertToSubTrace(traceContext);
                Logger.debug("create a subTrace from context: {}", trace);
            } else {
                Logger.debug("Create a new trace: {}", trace);
            }
        }
        return trace;
    }

    /**
     * 获取当前产生的Trace对象
     *
     * @return 当前Trace, 不存在时返回NullTrace
     */
    public Trace getCurrentTrace() {
        if (!isActive()) {
            return getNullTrace();
        }

        Trace trace = peekTrace();

        // An empty stack yields the NullTrace, so the result is never null.
        if (trace == null) {
            trace = getNullTrace();
        }

        Logger.debug("Get current trace: {}", trace);
        return trace;
    }

    public String getTraceId() {
        final Trace trace = getCurrentTrace();

        // With no open trace, the id comes from the thread's stored context, which is created
        // fresh if absent.
        if (trace.isNull()) {
            return innerTraceContext().getTraceId();
        }

        return trace.getTraceId();
    }

    /**
     * 根据以'#'分隔的上下文字符串重置TraceContext
     *
     * @param contextString 上下文字符串
     */
    public void resetTraceContext(final String contextString) {
        // Clearing first drops any open traces and the old context, so a reset starts the thread
        // afresh.
        this.clear();

        final TraceContext traceContext = new TraceContext();
        if (Strings.isNotBlank(contextString)) {
            // Empty tokens are kept, so a##b yields three fields; exactly eight are needed, in the
            // order traceId, id, sampleFlag, serialNo, serviceName, center, channel, region.
            final String[] contextFields = Strings.splitPreserveAllTokens(contextString, "#");
            if (contextFields.length == 8) {
            	Logger.info("Reset traceContext[{}]", contextString);
                traceContext.setTraceId(contextFields[0]);
                traceContext.setId(contextFields[1]);
                // A non-numeric flag field becomes -1: x gives -1 and 1 gives 1.
                traceContext.setSampleFlag(Strings.isNumeric(contextFields[2]) ? Integer.parseInt(contextFields[2]) : -1);
                traceContext.setSerialNo(contextFields[3]);
                traceContext.setServiceName(contextFields[4]);
                traceContext.setCenter(contextFields[5]);
                traceContext.setChannel(contextFields[6]);
                traceContext.setRegion(contextFields[7]);

                traceContext.setActive(true);
            } else {
            	Logger.warn("Reset traceContext[{}] but failed because the field size is not equal 8.", contextString);
            }
        } else {
        	Logger.info("Reset traceContext[{}] but failed because it's blank.", contextString);
        }
        // A blank or wrongly sized string still installs a fresh context that this method never
        // marks active, replacing any earlier one.
        contextThreadLocal.set(traceContext);
    }

    /**
     * 用给定的TraceContext重置当前线程的TraceContext
     *
     * @param traceContext 新的TraceContext, 为null时新建
     */
    public void resetTraceContext(final TraceContext traceContext) {
        this.clear();

        if (traceContext != null) {
            // A passed-in context is always marked active, so getTrace links new root traces to
            // it.
            traceContext.setActive(true);
            contextThreadLocal.set(traceContext);
            Logger.info("Reset traceContext: {}", traceContext.toJsonString());
        } else {
            final TraceContext tc = new TraceContext();
            contextThreadLocal.set(tc);
            Logger.info("Reset traceContext from new: {}", tc.toJsonString());
        }
    }

    private TraceContext innerTraceContext() {
        TraceContext traceContext = contextThreadLocal.get();
        if (traceContext == null) {
            traceContext = new TraceContext();
            contextThreadLocal.set(traceContext);
        }

        return traceContext;
    }

    /**
     * 获取当前的TraceContext
     *
     * @return 当前的TraceContext
     */
    public TraceContext getTraceContext() {
        if (!isActive()) {
            TraceContext traceContext = getNullTrace().getTraceContext();
            Logger.debug("Get null traceContext: {}", traceContext);
            return traceContext;
        }

        // An open trace's own context takes precedence over the thread's stored context.
        final Trace trace = peekTrace();
        if (trace != null) {
            TraceContext traceContext = trace.getTraceContext();
            Logger.debug("Get current traceContext: {}", traceContext);
            return traceContext;
        }

        TraceContext traceContext = innerTraceContext();
        Logger.debug("Get traceContext: {}", traceContext);

        return traceContext;
    }

    public String getTraceContextString() {
        return getTraceContext().toString();
    }

    private static Trace getNewTrace() {
        return new Trace();
    }

    /**
     * One NullTrace per thread, created lazily and reused on every call.
     */
    private static NullTrace getNullTrace() {
        NullTrace nullTrace = nullTraceThreadLocal.get();
        if (nullTrace == null) {
            nullTrace = new NullTrace();
            nullTraceThreadLocal.set(nullTrace);
        }
        return nullTrace;
    }

    /**
     * 清除TL中当前线程的信息
     */
    public void clear() {
        if (contextThreadLocal.get() != null) {
            Logger.debug("Clear traceContext: {}", contextThreadLocal.get());
            contextThreadLocal.remove();
        }
        // The stack object is emptied and kept for reuse, while the NullTrace and collected SQL
        // parameters are left in place.
        final Stack<Trace> stack = traceStackThreadLocal.get();
        if (stack != null) {
            Logger.debug("Clear stackTrace, size: {}", stack.size());
            stack.clear();
        }
    }

    public void resetFilters() {
        final List<Pattern> newPatterns = new ArrayList<Pattern>();
        // A malformed expression makes compile throw before the assignment, so patterns keeps its
        // previous list.
        for (final String filterExp : Log4xManager.config().getFilters()) {
            newPatterns.add(Pattern.compile(filterExp));
        }
        patterns = newPatterns;
    }

    public void addSqlParam(final int index, final String value) {
        if (Log4xManager.config().isSqlParamCollectEnabled()) {
            // The TreeMap keeps parameters sorted by index for fillSqlParam.
            if (sqlParamThreadLocal.get() == null) {
                sqlParamThreadLocal.set(new TreeMap<Integer, List<String>>());
            }
            final TreeMap<Integer, List<String>> sqlParamMap = sqlParamThreadLocal.get();
            List<String> params;
            // Repeated calls for one index append: (1,a), (1,b), (2,c) end as {1:[a,b], 2:[c]}.
            if (sqlParamMap.containsKey(index)) {
                final List<String> tmpList = sqlParamMap.get(index);
                params = tmpList != null ? tmpList : new ArrayList<String>();
            } else {
                params = new ArrayList<String>();
            }
            params.add(value);
            sqlParamMap.put(index, params);
        }
    }

    public void fillSqlParam(final Trace trace) {
        if (Log4xManager.config().isSqlParamCollectEnabled()) {
            // With nothing collected, the trace's SQL parameters are left untouched.
            if (sqlParamThreadLocal.get() == null) {
                return;
            }

            final TreeMap<Integer, List<String>> sqlParamMap = sqlParamThreadLocal.get();
            // One slot per recorded index in ascending order, so gaps close up: indexes 1 and 3
            // fill slots 0 and 1.
            final String[] params = new String[sqlParamMap.size()];

            int index = 0;
            for (Map.Entry<Integer, List<String>> me : sqlParamMap.entrySet()) {
                final List<String> paramList = me.getValue();
                if (paramList != null && paramList.size() > 0) {
                    // The values of one index are joined with '|', so the example above gives
                    // [a|b, c].
                    params[index++] = Strings.join(paramList.iterator(), '|');
                } else {
                    params[index++] = "";
                }
            }

            trace.setSqlParam(params);

            // Collected parameters are dropped once copied, so the next statement starts from an
            // empty map.
            clearSqlParam();
        }
    }

    public void clearSqlParam() {
        sqlParamThreadLocal.remove();
    }
}
