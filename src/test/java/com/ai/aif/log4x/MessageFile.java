/*
 * Test helper for the file that MessageManager appends to. It deletes the file, reads its lines,
 * and parses each line or any given string into a Jackson tree. The path comes from the same
 * config the managers use, so tests read exactly what was written.
 */
package com.ai.aif.log4x;

import com.ai.aif.log4x.deps.com.fasterxml.jackson.databind.JsonNode;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.databind.ObjectMapper;
import com.ai.aif.log4x.util.Charsets;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The JSON lines that the managers append to the message file of the test settings.
 */
public final class MessageFile {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private MessageFile() {
    }

    public static void clear() {
        // The false that delete returns for a missing file is ignored, so clearing is harmless
        // before the first write.
        new File(Log4xManager.config().getMessageFile()).delete();
    }

    public static List<String> lines() throws IOException {
        final File file = new File(Log4xManager.config().getMessageFile());
        // A missing file gives an empty list, so a test that expects nothing sent passes without
        // any file.
        return file.exists() ? Files.readAllLines(file.toPath(), Charsets.UTF_8) : new ArrayList<String>();
    }

    public static List<JsonNode> read() throws IOException {
        final List<JsonNode> nodes = new ArrayList<JsonNode>();
        for (final String line : lines()) {
            // Each line has to be one JSON document, as MessageManager writes one per line.
            nodes.add(MAPPER.readTree(line));
        }
        return nodes;
    }

    public static JsonNode parse(final String json) throws IOException {
        return MAPPER.readTree(json);
    }
}
