// Stand-in (skeleton, to be filled): net.neoforged.neoforge.common.util.DeferredSoundType.
package net.neoforged.neoforge.common.util;

public class DeferredSoundType {
}
