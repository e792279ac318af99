// Stand-in (skeleton, to be filled): net.minecraft.stats.Stats.
package net.minecraft.stats;

public class Stats {
}
