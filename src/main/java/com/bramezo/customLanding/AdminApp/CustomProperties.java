/*
 * Reads and writes key=value text in UTF-8 while keeping entry order and the comment lines above
 * each entry. A file can be loaded, changed with setProperty and stored back with much of its
 * layout intact. load fills two maps that store later walks: properties in insertion order, and
 * comments keyed by the entry they precede.
 */
package com.bramezo.customLanding.AdminApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class CustomProperties {

    private final Map<String, String> properties = new LinkedHashMap<>();
    private final Map<String, String> comments = new HashMap<>();

    public void load(InputStream inStream) throws IOException {

        BufferedReader reader = new BufferedReader(new InputStreamReader(inStream, "UTF-8"));
        String line;
        String currentComment = "";

        while ((line = reader.readLine()) != null) {
            // Consecutive # or ! lines are gathered, each ending in a newline, and attached to the
            // next key=value line. Comments after the last entry are dropped, and lines without
            // '=' (blank lines included) are skipped.
            if (line.startsWith("#") || line.startsWith("!")) {
                currentComment = currentComment + line + "\n";
            } else if (line.contains("=")) {
                // Only the first '=' splits the line, so a=b=c gives key a and value b=c. A
                // repeated key keeps its first position but takes the last value.
                int index = line.indexOf('=');
                String key = line.substring(0, index).trim();
                String value = line.substring(index + 1).trim();
                properties.put(key, value);
                if (!currentComment.isEmpty()) {
                    comments.put(key, currentComment);
                    currentComment = "";
                }
            }
        }
    }

    public void store(OutputStream out, String comments) throws IOException {

        try (PrintWriter writer =
                new PrintWriter(new OutputStreamWriter(out, "UTF-8"))) {

            if (comments != null) {
                writer.println("#" + comments);
            }

            for (Map.Entry<String, String> entry : properties.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                String comment = this.comments.get(key);
                if (comment != null) {
                    // Stored comments already end with a newline, so println leaves a blank line
                    // between each comment block and its entry.
                    writer.println(comment);
                }
                writer.println(key + "=" + value);
            }
        }
    }

    public void setProperty(String key, String value) {
        // A new key is written last by store; an existing key keeps its place and its comment.
        properties.put(key, value);
    }
}
