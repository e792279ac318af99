// Stand-in for FML's FMLEnvironment: the side and build kind the host runs as (set by the host at start).
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    public static Dist dist = Dist.CLIENT;
    public static boolean production = false;
}
