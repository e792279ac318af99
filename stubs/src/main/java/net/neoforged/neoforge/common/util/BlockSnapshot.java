// Stand-in (skeleton, to be filled): net.neoforged.neoforge.common.util.BlockSnapshot.
package net.neoforged.neoforge.common.util;

public class BlockSnapshot {
}
