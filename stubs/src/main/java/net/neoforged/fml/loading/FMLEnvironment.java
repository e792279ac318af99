// Stand-in (skeleton, to be filled): net.neoforged.fml.loading.FMLEnvironment.
package net.neoforged.fml.loading;

public class FMLEnvironment {
}
