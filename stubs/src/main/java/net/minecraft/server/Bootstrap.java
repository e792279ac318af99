// Stand-in for Minecraft's Bootstrap: fills the built-in registries (vanilla sounds, components, blocks, items...) before mods register.
package net.minecraft.server;

import java.util.List;

public final class Bootstrap {
    private static boolean done;

    private Bootstrap() {}

    /** Initializing each holder class runs its static registrations, in the order the game fills them. */
    public static void bootStrap() {
        if (done) return;
        done = true;
        for (String c : List.of("net.minecraft.sounds.SoundEvents", "net.minecraft.core.component.DataComponents",
                "net.minecraft.core.particles.ParticleTypes", "net.minecraft.world.effect.MobEffects",
                "net.minecraft.world.item.ArmorMaterials", "net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.Items",
                "net.minecraft.world.level.block.entity.BlockEntityType", "net.minecraft.world.entity.EntityType")) {
            try {
                Class.forName(c, true, Bootstrap.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
