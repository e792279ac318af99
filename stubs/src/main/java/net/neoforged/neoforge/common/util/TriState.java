// Stand-in (skeleton, to be filled): net.neoforged.neoforge.common.util.TriState.
package net.neoforged.neoforge.common.util;

public class TriState {
}
