// Stand-in (skeleton, to be filled): net.neoforged.fml.loading.FMLPaths.
package net.neoforged.fml.loading;

public class FMLPaths {
}
