// Stand-in (skeleton, to be filled): net.minecraft.CrashReport.
package net.minecraft;

public class CrashReport {
}
