/*
 * Trace that records nothing. Every setter for spec, RPC and extension data, as well as
 * convertToSubTrace and addData, is a no-op. copy and createSubTrace return this same instance,
 * and isNull reports true, so callers can keep it where a Trace is expected. Getter auto-detection
 * is switched off, so only getters carrying their own @JsonProperty are serialized.
 */
package com.ai.aif.log4x.message.format;

import com.ai.aif.log4x.deps.com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.annotation.JsonIgnore;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * 空Trace实体
 * 
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public final class NullTrace extends Trace implements Serializable {

  /**
   * The Trace constructor runs first and assigns fresh UUIDs. These calls overwrite them with
   * empty strings, and growOld marks the instance as not new.
   */
  public NullTrace() {
    super.setMsgType("NullTrace");
    setTraceId("");
    setId("");
    setSampleFlag(-1);
    growOld();
  }
  
  @JsonProperty
  @Override
  public String getMsgType() {
    // Re-declared only to carry @JsonProperty, since auto-detection is off and the message type
    // would otherwise be missing from the JSON.
    return super.getMsgType();
  }
  
  @JsonIgnore
  @Override
  public boolean isNull() {
    return true;
  }
  
  // 以下写入方法均为空操作，不修改任何属性

  @Override
  public void setClientIp(String ip) {
  }

  @Override
  public void setUrl(String url) {
  }

  @Override
  public void setDsName(String dsName) {
  }

  @Override
  public void setSql(String sql) {
  }

  @Override
  public void setSqlParam(String... sqlParam) {
  }

  @Override
  public void setProtocol(String protocol) {
  }

  @Override
  public void setServerAddr(String serverAddr) {
  }

  @Override
  public void setReqBody(String reqBody) {
  }

  @Override
  public void setRespBody(String respBody) {
  }

  @Override
  public void setRetCode(String retCode) {
  }

  @Override
  public void setRetMsg(String retMsg) {
  }

  @Override
  public void setReqBodySize(long size) {
  }

  @Override
  public void setRespBodySize(long size) {
  }

  @Override
  public void setOpCode(String opCode) {
  }

  @Override
  public void setBizId(String bizId) {
  }

  @Override
  public void setBizCode(String bizCode) {
  }

  @Override
  public void convertToSubTrace(TraceContext context) {
  }

  @Override
  public void addData(String key, String value) {
  }

  @Override
  public void addData(String key, Object value) {
  }

  // 复制与创建子调用均返回当前实例本身

  @Override
  public Trace copy() {
    // Shares the one instance rather than building a new Trace. createSubTrace therefore never
    // assigns a new id, parent id or caller.
    return this;
  }

  @Override
  public Trace createSubTrace() {
    return this.copy();
  }



}
