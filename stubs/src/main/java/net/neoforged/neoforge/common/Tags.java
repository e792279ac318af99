// Stand-in for NeoForge's common tags (the c: namespace) that the mod reads.
package net.neoforged.neoforge.common;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;

/**
 * Holds only five block tags and one entity tag, a small part of the common tags that NeoForge's
 * own Tags class defines.
 */
public class Tags {
    public static class Blocks {
        public static final TagKey<Block> BARRELS = tag("barrels");
        public static final TagKey<Block> CHESTS = tag("chests");
        public static final TagKey<Block> GLASS_BLOCKS = tag("glass_blocks");
        public static final TagKey<Block> GLASS_PANES = tag("glass_panes");
        public static final TagKey<Block> ORES = tag("ores");

        private static TagKey<Block> tag(String name) {
            return TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("c", name));
        }
    }

    public static class EntityTypes {
        public static final TagKey<EntityType<?>> BOSSES =
                TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("c", "bosses"));
    }
}
