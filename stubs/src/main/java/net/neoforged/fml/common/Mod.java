// Stand-in (skeleton, to be filled): net.neoforged.fml.common.Mod.
package net.neoforged.fml.common;

public @interface Mod {
}
