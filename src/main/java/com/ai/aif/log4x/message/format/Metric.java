/*
 * Snapshot of JVM health built only through heartbeat(). Timestamp, GC and heap statistics are
 * always sampled. Thread and data-source pool statistics are sampled only when the configuration
 * enables them at the moment of the call. The two maps are hidden from JSON and exposed instead as
 * lists under "thread" and "ds", which are empty when gathering was off.
 */
package com.ai.aif.log4x.message.format;

import com.ai.aif.log4x.Log4xManager;
import com.ai.aif.log4x.common.datetime.SysDate;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.annotation.JsonIgnore;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.annotation.JsonProperty;
import com.ai.aif.log4x.message.format.jvm.DataSourcePool;
import com.ai.aif.log4x.message.format.jvm.GarbageCollector;
import com.ai.aif.log4x.message.format.jvm.HeapMemory;
import com.ai.aif.log4x.message.format.jvm.Threading;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 度量消息格式实体
 * 
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
public class Metric extends Message {

  private static final long serialVersionUID = 1L;
  
  private long timestamp;  // 度量时间
  private GarbageCollector garbageCollector; // 垃圾回收统计
  private HeapMemory heapMemory; // 堆内存统计
  private Map<String, Threading> threadingMap; // 线程统计
  private Map<String, DataSourcePool> poolMap; // DB连接池统计


  /**
   * Private, so every instance comes from heartbeat with its sampled fields filled.
   */
  private Metric() {
    super();
    super.setMsgType("Metric");
  }

  /**
   * 创建心跳消息实例
   * 
   * @return 心跳消息实例
   */
  public static Metric heartbeat() {
    Metric metric = new Metric();

    // 度量时间
    metric.timestamp = SysDate.currentTime();
    // 垃圾回收统计
    metric.garbageCollector = GarbageCollector.getGarbageCollector();
    // 堆内存统计
    metric.heapMemory = HeapMemory.getMemoryInfo();

    //----------- 以下为可选统计信息 ---------------
    
    // 线程统计
    if (Log4xManager.config().isThreadGatheringEnabled()) {
      // Left null when thread gathering is disabled; getThreading turns that null into an empty
      // list.
      metric.threadingMap = Threading.getThreading().getThreadingMap();
    }
    // DB连接池统计
    if (Log4xManager.config().isDataSourceGatheringEnabled()) {
      // 采集数据库连接池信息
      metric.poolMap = DataSourcePool.getDataSourcePool().getPoolMap();
    }

    return metric;
  }

  /**
   * @return the timestamp
   */
  @JsonProperty("time")
  public long getTimestamp() {
    return timestamp;
  }

  /**
   * @return the garbageCollector
   */
  @JsonProperty("gc")
  public GarbageCollector getGarbageCollector() {
    return garbageCollector;
  }

  /**
   * @return the heapMemory
   */
  @JsonProperty("heap")
  public HeapMemory getHeapMemory() {
    return heapMemory;
  }


  /**
   * @return the threadingMap
   */
  @JsonIgnore
  public Map<String, Threading> getThreadingMap() {
    return threadingMap;
  }
  
  @JsonProperty("thread")
  public List<Threading> getThreading() {
    // Copies the map values into a new list, so the JSON holds an array in the map's iteration
    // order and is never null; changing the list does not touch the map.
    return threadingMap != null
        ? new ArrayList<Threading>(threadingMap.values())
        : new ArrayList<Threading>(0);
  }
  
  /**
   * @return the poolMap
   */
  @JsonIgnore
  public Map<String, DataSourcePool> getPoolMap() {
    return poolMap;
  }

  @JsonProperty("ds")
  public List<DataSourcePool> getDataSourcePool() {
    // Same null-to-empty rule as getThreading, so a disabled pool gathering serializes as [] under
    // "ds".
    return poolMap != null
        ? new ArrayList<DataSourcePool>(poolMap.values())
      : new ArrayList<DataSourcePool>(0);
  }



}
