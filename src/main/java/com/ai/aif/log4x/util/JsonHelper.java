/*
 * Turns objects into JSON text or bytes with one static ObjectMapper. Jackson's checked processing
 * error is rethrown as an IllegalArgumentException, so callers need no try block.
 */
package com.ai.aif.log4x.util;

import com.ai.aif.log4x.deps.com.fasterxml.jackson.core.JsonProcessingException;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON序列化，所有调用共用一个ObjectMapper
 */
public final class JsonHelper {

    /**
     * Shared across threads; Jackson allows concurrent writes with a configured mapper, and
     * nothing here changes its configuration.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonHelper() {
    }

    public static String writeValueAsString(final Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            // The Jackson error is kept as the cause.
            throw new IllegalArgumentException(e);
        }
    }

    public static byte[] writeValueAsBytes(final Object value) {
        try {
            return MAPPER.writeValueAsBytes(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
