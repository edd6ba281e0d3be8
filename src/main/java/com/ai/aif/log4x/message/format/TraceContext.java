/*
 * Holds the fields needed to continue a trace elsewhere and writes them two ways: as JSON through
 * JsonHelper, or as a '#'-joined string. The string has eight fields in a fixed order.
 * TraceManagerTest reads it back with resetTraceContext, and a root with trace id T, id I, flag 1,
 * serial sn1 and service caller gives T#I#1#sn1#caller###.
 */
package com.ai.aif.log4x.message.format;

import com.ai.aif.log4x.util.JsonHelper;
import com.ai.aif.log4x.util.Strings;

import java.io.Serializable;
import java.util.Arrays;

/**
 * 跟踪上下文，可跨进程传递
 * 
 */
public class TraceContext implements Serializable {

  private static final long serialVersionUID = 1L;

  private String traceId;
  private String id;
  private int sampleFlag; // 采样标记 1:发送; -1:不发送; 0:未定
  private String serialNo;
  private String serviceName;
  private String center;
  private String channel;
  private String region;
  /**
   * active is not written by toString, so it does not travel in the string form.
   */
  private boolean active; // 是否为传递过来的有效上下文

  public String getTraceId() {
    return traceId;
  }

  public void setTraceId(String traceId) {
    this.traceId = traceId;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public int getSampleFlag() {
    return sampleFlag;
  }

  public void setSampleFlag(int sampleFlag) {
    this.sampleFlag = sampleFlag;
  }

  public String getSerialNo() {
    return serialNo;
  }

  public void setSerialNo(String serialNo) {
    this.serialNo = serialNo;
  }

  public String getServiceName() {
    return serviceName;
  }

  public void setServiceName(String serviceName) {
    this.serviceName = serviceName;
  }

  public String getCenter() {
    return center;
  }

  public void setCenter(String center) {
    this.center = center;
  }

  public String getChannel() {
    return channel;
  }

  public void setChannel(String channel) {
    this.channel = channel;
  }

  public String getRegion() {
    return region;
  }

  public void setRegion(String region) {
    this.region = region;
  }

  public boolean isActive() {
    return active;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  /**
   * Jackson finds the public getters, so this JSON holds every field including active, unlike
   * toString.
   */
  public String toJsonString() {
    return JsonHelper.writeValueAsString(this);
  }

  /**
   * '#'分隔的上下文字符串，字段顺序与TraceManager.resetTraceContext(String)读取的一致，null写为空
   */
  @Override
  public String toString() {
    // String.valueOf always writes the flag, while null strings become empty, so three null
    // trailing fields give "###".
    return Strings.join(Arrays.asList(traceId, id, String.valueOf(sampleFlag), serialNo,
        serviceName, center, channel, region).iterator(), '#');
  }

}
