// Stand-in (skeleton, to be filled): net.neoforged.fml.ModContainer.
package net.neoforged.fml;

public class ModContainer {
}
