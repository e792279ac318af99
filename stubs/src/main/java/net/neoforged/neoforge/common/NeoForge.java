// Stand-in (skeleton, to be filled): net.neoforged.neoforge.common.NeoForge.
package net.neoforged.neoforge.common;

public class NeoForge {
}
