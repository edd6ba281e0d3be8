package com.ai.aif.log4x.message.format;

import com.ai.aif.log4x.Log4xManager;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.annotation.JsonIgnore;
import com.ai.aif.log4x.message.format.misc.Server;
import com.ai.aif.log4x.util.JsonHelper;

import java.io.Serializable;

/**
 * 消息格式基础类
 * 
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
public class Message implements Serializable {

  private static final long serialVersionUID = 1L;
  
  private String msgType = "Message";
  private String hostName = Server.hostIp;
  private String appName = Server.appName;
  private int procId = Server.pid;
  private long bootTime = Server.bootTime;
  private String sysCode = Log4xManager.config().getSysCode();
  private long msgTime;
  
  /**
   * @return the msgType
   */
  public String getMsgType() {
    return msgType;
  }
  
  /**
   * @param msgType the msgType to set
   */
  public void setMsgType(String msgType) {
    this.msgType = msgType;
  }

  /**
   * @return the hostName
   */
  public String getHostName() {
    return hostName;
  }

  /**
   * @param hostName the hostName to set
   */
  public void setHostName(String hostName) {
    this.hostName = hostName;
  }

  /**
   * @return the appName
   */
  public String getAppName() {
    return appName;
  }

  /**
   * @param appName the appName to set
   */
  public void setAppName(String appName) {
    this.appName = appName;
  }

  /**
   * @return the procId
   */
  public int getProcId() {
    return procId;
  }

  /**
   * @param procId the procId to set
   */
  public void setProcId(int procId) {
    this.procId = procId;
  }

  /**
   * @return the bootTime
   */
  @JsonIgnore
  public long getBootTime() {
    return bootTime;
  }

  /**
   * @param bootTime the bootTime to set
   */
  public void setBootTime(long bootTime) {
    this.bootTime = bootTime;
  }

  /**
   * @return the sysCode
   */
  public String getSysCode() {
    return sysCode;
  }

  /**
   * @param sysCode the sysCode to set
   */
  public void setSysCode(String sysCode) {
    this.sysCode = sysCode;
  }

  /**
   * @return the msgTime
   */
  public long getMsgTime() {
    return msgTime;
  }

  /**
   * @param msgTime the msgTime to set
   */
  public void setMsgTime(long msgTime) {
    this.msgTime = msgTime;
  }



  /**
   * 是否同一消息类型
   * 
   * @param msgType 消息类型
   * @return true:相同;  false:不同
   */
  public boolean sameType(String msgType) {
    return getMsgType() == null
        ? msgType == null
        : getMsgType().equals(msgType);
  }

  public String toJsonString() {
    return JsonHelper.writeValueAsString(this);
  }
  
  public byte[] toJsonBytes() {
    return JsonHelper.writeValueAsBytes(this);
  }

  @Override
  public String toString() {
    return toJsonString();
  }

}
