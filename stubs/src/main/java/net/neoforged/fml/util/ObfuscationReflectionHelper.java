// Stand-in (skeleton, to be filled): net.neoforged.fml.util.ObfuscationReflectionHelper.
package net.neoforged.fml.util;

public class ObfuscationReflectionHelper {
}
