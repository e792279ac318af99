// Stand-in for Minecraft's CrashReportCategory: a named section of details in a crash report.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A repeated name replaces its value, where the game's category lists both.
 */
public class CrashReportCategory {
    private final String title;
    private final Map<String, Object> entries = new LinkedHashMap<>();

    public CrashReportCategory(String title) { this.title = title; }

    public CrashReportCategory setDetail(String name, Object detail) { entries.put(name, detail); return this; }

    String format() {
        StringBuilder sb = new StringBuilder("-- ").append(title).append(" --\nDetails:\n");
        entries.forEach((k, v) -> sb.append('\t').append(k).append(": ").append(v).append('\n'));
        return sb.toString();
    }
}
