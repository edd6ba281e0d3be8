package com.ai.aif.log4x.message.format;

import com.ai.aif.log4x.Log4xManager;
import com.ai.aif.log4x.common.datetime.SysDate;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.annotation.JsonIgnore;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.annotation.JsonProperty;
import com.ai.aif.log4x.message.format.misc.Thrown;
import com.ai.aif.log4x.util.Strings;
import com.ai.aif.log4x.util.UUIDFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * 跟踪日志实体
 * 
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
public class Trace extends Message {

  private static final long serialVersionUID = 1L;

  private TraceContext traceContext; // 跟踪上下文

  private String probeType; // 探针类型
  private String parentId; // 父id
  private String caller; // 调用者
  private String callType; // 调用类型
  private String serverType; // 服务器类型
  private boolean mainService; // 是否是主服务
  private boolean crossService; // 是否是跨服务调用
  private long startTime; // 记录开始时间
  private int elapsedTime;     // 调用耗时
  private boolean success;     // 调用是否成功
  private boolean bizSuccess = true; // 业务调用是否成功
  private long startNanoTime;   // 纳秒开始时间
  private boolean ps;

  private Throwable throwable; // 异常信息
  private Thrown thrown; // 异常信息(包括异常类型，message，StackTrace)

  private Map<String, Object> specAttrMap = new HashMap<String, Object>(); // 特有属性，如clientIp、Url、Sql等
  private Map<String, Object> rpcMap = new HashMap<String, Object>(); // RPC调用信息，如protocol、retCode等
  private Map<String, Object> extMap = new HashMap<String, Object>(); // 扩展数据，如opCode、bizId等

  private boolean newFlag = true;                // 新调用标识;true：新调用;  false：旧调用

  public Trace() {
    traceContext = new TraceContext();
    super.setMsgType("Trace");
    setTraceId(UUIDFactory.createUUID());
    setId(UUIDFactory.createUUID());
    if (Log4xManager.config().getProbeType() != null) {
      setProbeType(Log4xManager.config().getProbeType());
    }

    String containerId = System.getProperty("docker.container.id");
    if (Strings.isNotBlank(containerId)) {
      this.extMap.put("containerId", containerId);
    }
  }

  /**
   * @return the probeType
   */
  @JsonIgnore
  public String getProbeType() {
    return probeType;
  }
  
  /**
   * @param probeType the probeType to set
   */
  public void setProbeType(String probeType) {
    this.probeType = probeType;
  }

  /**
   * 获取traceId
   * 
   * @return traceId
   */
  public String getTraceId() {
    return traceContext.getTraceId();
  }

  /**
   * 设置traceId
   * 
   * @param traceId traceId
   */
  public void setTraceId(String traceId) {
    traceContext.setTraceId(traceId);
  }

  /**
   * 获取id
   * 
   * @return id
   */
  public String getId() {
    return traceContext.getId();
  }

  /**
   * 设置id
   * 
   * @param id id
   */
  public void setId(String id) {
    traceContext.setId(id);
  }

  /**
   * 获取flag
   * 
   * @return flag
   */
  @JsonIgnore
  public int getSampleFlag() {
    return traceContext.getSampleFlag();
  }

  /**
   * 设置flag
   * 
   * @param sampleFlag
   */
  public void setSampleFlag(int sampleFlag) {
    traceContext.setSampleFlag(sampleFlag);
  }

  /**
   * 获取serialNo
   * 
   * @return serialNo
   */
  @JsonProperty("sn")
  public String getSerialNo() {
    return traceContext.getSerialNo();
  }

  /**
   * 设置serialNo
   * 
   * @param serialNo 流水号
   */
  public void setSerialNo(String serialNo) {
    traceContext.setSerialNo(serialNo);
  }

  /**
   * 获取当前服务名
   * 
   * @return 当前服务名
   */
  public String getServiceName() {
    return traceContext.getServiceName();
  }

  /**
   * 设置当前服务名
   * 
   * @param serviceName 当前服务名
   */
  public void setServiceName(String serviceName) {
    traceContext.setServiceName(serviceName);
  }
  
  public String getCenter() {
    return traceContext.getCenter();
  }

  /**
   * 设置center(数据中心、分区)
   * 
   * @param center center(数据中心、分区)
   */
  public void setCenter(String center) {
    traceContext.setCenter(center);
  }

  /**
   * 获取channel
   * 
   * @return channel渠道标识
   */
  public String getChannel() {
    return traceContext.getChannel();
  }

  /**
   * 设置channel
   * 
   * @param channel 渠道标识
   */
  public void setChannel(String channel) {
    traceContext.setChannel(channel);
  }
  
  /**
   * 获取区域信息
   * 
   * @return region 区域信息
   */
  public String getRegion() {
    return traceContext.getRegion();
  }

  /**
   * 设置区域信息
   * 
   * @param region 区域信息
   */
  public void setRegion(String region) {
    traceContext.setRegion(region);
  }
  
  @JsonIgnore
  public TraceContext getTraceContext() {
    return traceContext;
  }
  
  @JsonIgnore
  public String getTraceContextString() {
    return traceContext.toString();
  }
  
  public void setTraceContext(TraceContext context) {
    if (context != null) {
      setTraceId(context.getTraceId());
      setId(context.getId());
      setSampleFlag(context.getSampleFlag());
      setSerialNo(context.getSerialNo());
      setCaller(context.getServiceName());
      setCenter(context.getCenter());
      setChannel(context.getChannel());
      setRegion(context.getRegion());
    }
  }

  /**
   * @return the parentId
   */
  @JsonProperty("pid")
  public String getParentId() {
    return parentId;
  }

  /**
   * @param parentId the parentId to set
   */
  public void setParentId(String parentId) {
    this.parentId = parentId;
  }

  /**
   * @return the caller
   */
  public String getCaller() {
    return caller;
  }

  /**
   * @param caller the caller to set
   */
  public void setCaller(String caller) {
    this.caller = caller;
  }

  /**
   * @return the callType
   */
  public String getCallType() {
    return callType;
  }

  /**
   * @param callType the callType to set
   */
  public void setCallType(String callType) {
    this.callType = callType;
  }

  /**
   * @return the serverType
   */
  public String getServerType() {
    return serverType;
  }

  /**
   * @param serverType the serverType to set
   */
  public void setServerType(String serverType) {
    this.serverType = serverType;
  }

  /**
   * @return the mainService
   */
  @JsonIgnore
  public boolean isMainService() {
    return mainService;
  }

  /**
   * @param mainService the mainService to set
   */
  public void setMainService(boolean mainService) {
    this.mainService = mainService;
  }

  /**
   * @return the crossService
   */
  @JsonIgnore
  public boolean isCrossService() {
    return crossService;
  }

  /**
   * @param crossService the crossService to set
   */
  public void setCrossService(boolean crossService) {
    this.crossService = crossService;
  }

  /**
   * @return the ps
   */
  public boolean isPs() {
    return ps;
  }

  /**
   * @param ps the ps to set
   */
  public void setPs(boolean ps) {
    this.ps = ps;
  }
  
  /**
   * @return the startTime
   */
  public long getStartTime() {
    return startTime;
  }

  /**
   * @param elapsedTime the elapsedTime to set
   */
  public void setElapsedTime(int elapsedTime) {
    this.elapsedTime = elapsedTime;
  }

  /**
   * @return the elapsedTime
   */
  public int getElapsedTime() {
    return elapsedTime;
  }
  
  /**
   * @param success the success to set
   */
  public void setSuccess(boolean success) {
    this.success = success;
  }
  
  /**
   * 返回成功状态
   * 
   * @return 是否成功  true:成功  false:失败
   */
  public boolean isSuccess() {
    return success && bizSuccess;
  }

  /**
   * 返回业务成功状态
   *
   * @return 业务调用是否成功  true:成功  false:失败
   */
  @JsonIgnore
  public boolean isBizSuccess() {
    return bizSuccess;
  }

  /**
   * 设置业务成功状态
   *
   * @param bizSuccess 业务调用是否成功  true:成功  false:失败
   */
  public void setBizSuccess(boolean bizSuccess) {
    this.bizSuccess = bizSuccess;
  }

  /**
   * @return the thrown
   */
  public Thrown getThrown() {
    return thrown;
  }

  /**
   * 设置异常信息
   * @param t the throwable to set
   */
  public void setThrowable(Throwable t) {
    this.throwable = t;
    if (t != null) {
      this.thrown = new Thrown(t);
    }
  }

  @JsonIgnore
  public Throwable getThrowable() {
    return throwable;
  }

  @JsonProperty("spec")
  public Map<String, Object> getSpecAttrMap() {
    return specAttrMap;
  }

  @JsonProperty("rpc")
  public Map<String, Object> getRpcMap() {
    return rpcMap;
  }

  @JsonProperty("ext")
  public Map<String, Object> getExtMap() {
    return extMap;
  }

  /**
   * 设置客户端ip
   * 
   * @param ip 客户端ip
   */
  public void setClientIp(String ip) {
    specAttrMap.put("clientIp", ip);
  }

  /**
   * 设置Url
   * 
   * @param url Url
   */
  public void setUrl(String url) {
    specAttrMap.put("url", url);
  }

  /**
   * 设置数据源名称
   * 
   * @param dsName 数据源名称
   */
  public void setDsName(String dsName) {
    specAttrMap.put("dsName", dsName);
  }

  /**
   * 设置Sql语句
   * 
   * @param sql Sql语句
   */
  public void setSql(String sql) {
    specAttrMap.put("sql", sql);
  }
  
  /**
   * 返回Sql语句
   * 
   * @return Sql语句
   */
  @JsonIgnore
  public String getSql() {
    return String.valueOf(specAttrMap.get("sql"));
  }

  /**
   * 设置Sql参数
   * 
   * @param sqlParam Sql参数
   */
  public void setSqlParam(String... sqlParam) {
    specAttrMap.put("sqlParam", sqlParam);
  }

  /**
   * 设置服务协议
   * 
   * @param protocol 服务协议
   */
  public void setProtocol(String protocol) {
    rpcMap.put("protocol", protocol);
  }

  /**
   * 设置服务地址
   * 
   * @param serverAddr 服务地址
   */
  public void setServerAddr(String serverAddr) {
    rpcMap.put("serverAddr", serverAddr);
  }

  /**
   * 设置请求Body
   * 
   * @param reqBody 请求Body
   */
  public void setReqBody(String reqBody) {
    rpcMap.put("reqBody", reqBody);
  }

  /**
   * 设置响应Body
   * 
   * @param respBody 响应Body
   */
  public void setRespBody(String respBody) {
    rpcMap.put("respBody", respBody);
  }

  /**
   * 设置响应码
   * 
   * @param retCode 响应码
   */
  public void setRetCode(String retCode) {
    rpcMap.put("retCode", retCode);
  }

  /**
   * 设置响应信息
   * 
   * @param retMsg 响应信息
   */
  public void setRetMsg(String retMsg) {
    rpcMap.put("retMsg", retMsg);
  }

  /**
   * 设置请求Body大小
   * 
   * @param size 请求Body大小
   */
  public void setReqBodySize(long size) {
    rpcMap.put("reqBodySize", size);
  }

  /**
   * 设置响应Body大小
   * 
   * @param size 响应Body大小
   */
  public void setRespBodySize(long size) {
    rpcMap.put("respBodySize", size);
  }

  /**
   * 设置操作码
   * 
   * @param opCode 操作码
   */
  public void setOpCode(String opCode) {
    extMap.put("opCode", opCode);
  }

  /**
   * 设置业务Id
   * 
   * @param bizId 业务Id
   */
  public void setBizId(String bizId) {
    extMap.put("bizId", bizId);
  }

  /**
   * 设置业务编码
   * 
   * @param bizCode 业务编码
   */
  public void setBizCode(String bizCode) {
    extMap.put("bizCode", bizCode);
  }

  /**
   * 添加扩展数据
   * 
   * @param key 键
   * @param value 值
   */
  public void addData(String key, String value) {
    if (Strings.isNotBlank(key)) {
      extMap.put(key, value);
    }
  }

  /**
   * 添加扩展数据
   * 
   * @param key 键
   * @param value 值
   */
  public void addData(String key, Object value) {
    if (Strings.isNotBlank(key)) {
      extMap.put(key, value);
    }
  }

  /**
   * 查询扩展数据
   * 
   * @param key 键
   * @param defaultValue 默认值
   * @return 值
   */
  @JsonIgnore
  public String getData(String key, String defaultValue) {
    if (Strings.isNotBlank(key)) {
      Object obj = extMap.get(key);
      return obj != null ? String.valueOf(obj) : defaultValue;
    } else {
      return defaultValue;
    }
  }
  
  public void tickTime() {
    this.startTime = SysDate.currentTime();
    this.startNanoTime = System.nanoTime();
  }
  
  /**
   * <p><b>说明</b>：该方法已过时，不建议使用，禁止自定义开始时间<br/>
   * 建议使用{@link #tickTime()}
   * </p>
   * 
   * @deprecated
   * @param startTime 开始时间
   */
  @Deprecated
  public void setStartTime(long startTime) {
  }

  /**
   * @return the startNanoTime
   */
  @JsonIgnore
  public long getStartNanoTime() {
    return startNanoTime;
  }

  public void growOld() {
    this.newFlag = false;
  }
  
  @JsonIgnore
  public boolean isNew() {
    return newFlag;
  }
  
  @JsonIgnore
  public boolean isOld() {
    return !isNew();
  }
  
  @JsonIgnore
  public boolean isNull() {
    return false;
  }
  
  /**
   * 根据上下文将Trace转为subTrace
   * 
   * @param context 父调用的跟踪上下文
   */
  public void convertToSubTrace(TraceContext context) {
    if (context != null) {
      setTraceId(context.getTraceId());
      setParentId(context.getId());
      setSampleFlag(context.getSampleFlag());
      setSerialNo(context.getSerialNo());
      setCaller(context.getServiceName());
      setCenter(context.getCenter());
      setChannel(context.getChannel());
      setRegion(context.getRegion());
      growOld();
    }
  }

  /**
   * 已过时，空实现
   * 
   * @param contextString 跟踪上下文字符串
   */
  @Deprecated
  public void transToSubTrace(String contextString) {
  }

  /**
   * 复制Trace中的关键信息
   * 
   * @return 复制了关键信息的新Trace
   */
  public Trace copy() {
    Trace cloneTrace = new Trace();
    cloneTrace.setTraceContext(getTraceContext());
    cloneTrace.setProbeType(getProbeType());
    cloneTrace.setParentId(getParentId());
    cloneTrace.setCaller(getCaller());
    cloneTrace.setCallType(getCallType());
    cloneTrace.setServerType(getServerType());
    cloneTrace.setSysCode(getSysCode());
    cloneTrace.setMainService(isMainService());
    cloneTrace.setCrossService(isCrossService());
    cloneTrace.growOld();
    if (this.extMap.get("opCode") != null) {
      cloneTrace.setOpCode((String)this.extMap.get("opCode"));
    }
    if (this.extMap.get("bizCode") != null) {
      cloneTrace.setBizCode((String)this.extMap.get("bizCode"));
    }
    if (this.extMap.get("bizId") != null) {
      cloneTrace.setBizId((String)this.extMap.get("bizId"));
    }
    return cloneTrace;
  }

  /**
   * 创建子调用
   * 
   * @return 子调用
   */
  public Trace createSubTrace() {
    Trace subTrace = copy();
    subTrace.setParentId(this.getId());
    subTrace.setId(UUIDFactory.createUUID());
    // subTrace的caller是当前Trace的serviceName
    subTrace.setCaller(this.getServiceName());
    return subTrace;
  }

}
