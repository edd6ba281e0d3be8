/*
 * Counts the log agent's own traffic for one transporter type: total messages, messages sent to
 * Kafka, to file, and discarded, plus the start of the counting window. The counters are
 * AtomicLong, so increments from concurrent threads are not lost. The getAndReset methods read a
 * counter and zero it in one atomic step, so a reporter can take per-interval counts without
 * dropping increments made between the read and the reset. JSON shows the plain counter getters
 * under total, toKafka, toFile and discard.
 */
package com.ai.aif.log4x.message.format;

import com.ai.aif.log4x.Log4xManager;
import com.ai.aif.log4x.common.datetime.SysDate;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.annotation.JsonIgnore;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.annotation.JsonProperty;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 日志代理自身运行状态实体
 * 
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
public class Monitoring extends Message {
  
  private String transporterType;  // 日志输出器类型

  private AtomicLong totalMsgNum = new AtomicLong(0);
  private AtomicLong kafkaMsgNum = new AtomicLong(0);
  private AtomicLong fileMsgNum = new AtomicLong(0);
  private AtomicLong discardMsgNum = new AtomicLong(0);
  /**
   * Stays 0 until setStartTime, resetStartTime or reset is called, because neither constructor
   * sets it.
   */
  private long startTime;

  /**
   * 构造方法
   * 
   * @param transporterType 日志输出器类型
   */
  public Monitoring(String transporterType) {
    super();
    setMsgType("Monitor");
    this.transporterType = transporterType;
  }

  /**
   * 构造方法
   * 
   * @param transporterType 日志输出器类型
   * @param totalMsgNum 总的日志数量
   * @param kafkaMsgNum Kafka的日志数量
   * @param fileMsgNum file的日志数量
   * @param discardMsgNum discard的日志数量
   */
  public Monitoring(String transporterType, long totalMsgNum, long kafkaMsgNum, 
      long fileMsgNum, long discardMsgNum) {
    this(transporterType);
    // Seeds the counters with given values; for example Monitoring(t, 10, 7, 2, 1) starts with
    // total 10 and channel counts 7, 2 and 1. Nothing checks that the parts add up to the total.
    this.totalMsgNum.set(totalMsgNum);
    this.kafkaMsgNum.set(kafkaMsgNum);
    this.fileMsgNum.set(fileMsgNum);
    this.discardMsgNum.set(discardMsgNum);
  }
  
  /**
   * 清空各项计数
   */
  public void reset() {
    // Zeroes the counters one at a time rather than as an atomic group, then stamps a new window
    // start.
    totalMsgNum.set(0);
    kafkaMsgNum.set(0);
    fileMsgNum.set(0);
    discardMsgNum.set(0);
    resetStartTime();
  }
  
  /**
   * @return the transporterType
   */
  public String getTransporterType() {
    return transporterType;
  }

  @JsonProperty("total")
  public long getTotalMsgNum() {
    return totalMsgNum.longValue();
  }

  /**
   * Hidden from JSON because a public get-prefixed method would otherwise be serialized, and
   * serializing would reset the counter as a side effect.
   */
  @JsonIgnore
  public long getAndResetTotalMsgNum() {
    return totalMsgNum.getAndSet(0);
  }

  public void incrementTotalMsgNum() {
    totalMsgNum.incrementAndGet();
  }

  @JsonProperty("toKafka")
  public long getKafkaMsgNum() {
    return kafkaMsgNum.longValue();
  }

  @JsonIgnore
  public long getAndResetKafkaMsgNum() {
    return kafkaMsgNum.getAndSet(0);
  }

  public void incrementKafkaMsgNum() {
    kafkaMsgNum.incrementAndGet();
  }

  @JsonProperty("toFile")
  public long getFileMsgNum() {
    return fileMsgNum.longValue();
  }

  @JsonIgnore
  public long getAndResetFileMsgNum() {
    return fileMsgNum.getAndSet(0);
  }

  public void incrementFileMsgNum() {
    fileMsgNum.incrementAndGet();
  }

  @JsonProperty("discard")
  public long getDiscardMsgNum() {
    return discardMsgNum.longValue();
  }

  @JsonIgnore
  public long getAndResetDiscardMsgNum() {
    return discardMsgNum.getAndSet(0);
  }

  public void incrementDiscardMsgNum() {
    discardMsgNum.incrementAndGet();
  }

  public long getStartTime() {
    return startTime;
  }

  public void setStartTime(long startTime) {
    this.startTime = startTime;
  }

  public void resetStartTime() {
    this.startTime = SysDate.currentTime();
  }

  /**
   * Read from configuration on each call rather than stored, so it reflects the current setting
   * and appears in JSON as localBufferSize.
   */
  public int getLocalBufferSize() {
    return Log4xManager.config().getLocalBufferSize();
  }

  /**
   * Static, so it checks the self-monitoring switch in configuration without needing an instance.
   */
  public static boolean enabled() {
    return Log4xManager.config().isSelfMonitorEnabled();
  }

}
