// Stand-in for Minecraft's CrashReport: a titled crash with its cause and detail sections.
package net.minecraft;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects categories in order; its friendly report, unlike the game's, leaves out the time and
 * the system details.
 */
public class CrashReport {
    private final String title;
    private final Throwable exception;
    private final List<CrashReportCategory> details = new ArrayList<>();

    public CrashReport(String title, Throwable exception) { this.title = title; this.exception = exception; }

    public String getTitle() { return title; }

    public CrashReportCategory addCategory(String name) {
        CrashReportCategory c = new CrashReportCategory(name);
        details.add(c);
        return c;
    }

    public String getFriendlyReport() {
        StringWriter trace = new StringWriter();
        exception.printStackTrace(new PrintWriter(trace));
        StringBuilder sb = new StringBuilder("---- Minecraft Crash Report ----\n\nDescription: ").append(title).append("\n\n").append(trace);
        for (CrashReportCategory c : details) sb.append('\n').append(c.format());
        return sb.toString();
    }
}
