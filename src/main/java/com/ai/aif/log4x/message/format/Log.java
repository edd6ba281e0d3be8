/*
 * Wraps a ready-made JSON log payload as a message of type "Log" whose serialized form is the
 * content string itself, not a Jackson rendering of its fields. Blank content serializes as an
 * empty JSON object.
 */
package com.ai.aif.log4x.message.format;

import com.ai.aif.log4x.deps.com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.ai.aif.log4x.util.Charsets;
import com.ai.aif.log4x.util.Strings;

/**
 * 日志消息格式实体
 * 
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class Log extends Message {

  private static final long serialVersionUID = 1L;
  
  private String content;

  public Log() {
    super();
    this.setMsgType("Log");
  }

  public Log(String content) {
    // this() runs first, so the message type is already "Log" when the content is stored.
    this();
    this.content = content;
  }
  
  /**
   * @return the content
   */
  public String getContent() {
    return content;
  }

  /**
   * @param content the content to set
   */
  public void setContent(String content) {
    this.content = content;
  }

  @Override
  public String toJsonString() {
    // Bypasses the inherited Jackson serialization: the content is returned verbatim with no
    // escaping, so output is JSON only if the content already is; blank content gives {}.
    return Strings.isBlank(content) ? "{}" : content;
  }

  @Override
  public byte[] toJsonBytes() {
    return Strings.isBlank(content) ? "{}".getBytes() : content.getBytes(Charsets.UTF_8);
  }
  
}
