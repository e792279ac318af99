// Stand-in (skeleton, to be filled): net.neoforged.fml.ModList.
package net.neoforged.fml;

public class ModList {
}
