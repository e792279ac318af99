package com.miralia.somethingfeelsoffremasteredmod.client.audio;

import com.miralia.somethingfeelsoffremasteredmod.registry.ModSounds;

import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Maps vanilla footstep, mining, door, chest, armor and hurt sounds to the mod's honest sounds, and back.
 */
public final class HonestAliases {
    private HonestAliases() {}

    /**
     * The honest alias for a vanilla sound, if one exists. Empty for anything outside the {@code minecraft} namespace
     * or the covered paths.
     */
    public static Optional<SoundEvent> aliasFor(SoundEvent vanilla) {
        ResourceLocation id = vanilla.getLocation();
        if (!"minecraft".equals(id.getNamespace())) return Optional.empty();
        // alias returns null for uncovered paths, which becomes an empty Optional here.
        return Optional.ofNullable(alias(id.getPath())).map(Holder::value);
    }

    /**
     * Each honest sound maps back to one vanilla sound, even where alias() sends many paths to it:
     * block.tuff.step resolves to honest_footsteps_deepslate, and that maps back to
     * block.deepslate.step.
     */
    private static final Map<String, String> ALIAS_TO_VANILLA = Map.ofEntries(
        Map.entry("honest_footsteps_stone", "block.stone.step"),
        Map.entry("honest_footsteps_wood", "block.wood.step"),
        Map.entry("honest_footsteps_grass", "block.grass.step"),
        Map.entry("honest_footsteps_gravel", "block.gravel.step"),
        Map.entry("honest_footsteps_sand", "block.sand.step"),
        Map.entry("honest_footsteps_deepslate", "block.deepslate.step"),
        Map.entry("honest_footsteps_wool", "block.wool.step"),
        Map.entry("honest_footsteps_snow", "block.snow.step"),
        Map.entry("honest_mining_stone", "block.stone.hit"),
        Map.entry("honest_mining_deepslate", "block.deepslate.hit"),
        Map.entry("honest_door_wood", "block.wooden_door.open"),
        Map.entry("honest_door_iron", "block.iron_door.open"),
        Map.entry("honest_chest", "block.chest.open"),
        Map.entry("honest_armor_leather", "item.armor.equip_leather"),
        Map.entry("honest_armor_chain", "item.armor.equip_chain"),
        Map.entry("honest_armor_iron", "item.armor.equip_iron"),
        Map.entry("honest_armor_gold", "item.armor.equip_gold"),
        Map.entry("honest_armor_diamond", "item.armor.equip_diamond"),
        Map.entry("honest_armor_netherite", "item.armor.equip_netherite"),
        Map.entry("honest_hurt", "entity.player.hurt"));

    /** The vanilla original behind one of our own honest sounds. */
    public static Optional<SoundEvent> vanillaFor(SoundEvent sound) {
        ResourceLocation id = sound.getLocation();
        if (!"miralia".equals(id.getNamespace())) return Optional.empty();
        String vanilla = ALIAS_TO_VANILLA.get(id.getPath());
        // A vanilla path not in the sound registry gives an empty result rather than null.
        return vanilla == null ? Optional.empty() : BuiltInRegistries.SOUND_EVENT
            .getOptional(ResourceLocation.withDefaultNamespace(vanilla));
    }

    /** Which alias answers a vanilla sound — {@code null} for anything outside the covered paths. */
    static DeferredHolder<SoundEvent, SoundEvent> alias(String path) {
        // Exact matches come first, then the armor prefix; anything else must start with "block."
        // to be considered.
        if (path.equals("entity.player.hurt")) return ModSounds.HONEST_HURT;
        if (path.equals("block.chest.open")) return ModSounds.HONEST_CHEST;
        // The text after the prefix picks the material; an unrecognized suffix falls to the iron
        // sound.
        if (path.startsWith("item.armor.equip_")) return armor(path.substring("item.armor.equip_".length()));
        if (!path.startsWith("block.")) return null;
        String rest = path.substring("block.".length());
        if (rest.endsWith(".step")) return footsteps(rest.substring(0, rest.length() - ".step".length()));
        if (rest.endsWith(".hit")) return mining(rest.substring(0, rest.length() - ".hit".length()));
        // Trapdoor paths also end in "door.open", so they are excluded explicitly. Copper doors
        // share the iron sound.
        if (rest.endsWith("door.open") && !rest.contains("trapdoor")) {
            return rest.startsWith("iron_door") || rest.contains("copper")
                ? ModSounds.HONEST_DOOR_IRON : ModSounds.HONEST_DOOR_WOOD;
        }
        return null;
    }

    /** An armor equip sound to its material. */
    static DeferredHolder<SoundEvent, SoundEvent> armor(String material) {
        return switch (material) {
            case "leather" -> ModSounds.HONEST_ARMOR_LEATHER;
            case "chain" -> ModSounds.HONEST_ARMOR_CHAIN;
            case "gold" -> ModSounds.HONEST_ARMOR_GOLD;
            case "diamond" -> ModSounds.HONEST_ARMOR_DIAMOND;
            case "netherite" -> ModSounds.HONEST_ARMOR_NETHERITE;
            default -> ModSounds.HONEST_ARMOR_IRON; // iron and anything unlisted
        };
    }

    /** A pick's blow to its rock: deepslate, tuff and sculk sound heavy, everything else like stone. */
    static DeferredHolder<SoundEvent, SoundEvent> mining(String material) {
        // material is the path between "block." and ".hit": "deepslate_bricks" sounds heavy, while
        // any other hit, wood included, gets the stone sound.
        return material.contains("deepslate") || material.contains("tuff") || material.contains("sculk")
            ? ModSounds.HONEST_MINING_DEEPSLATE : ModSounds.HONEST_MINING_STONE;
    }

    /** A vanilla surface path to the honest surface that answers it. */
    static DeferredHolder<SoundEvent, SoundEvent> footsteps(String material) {
        // The first matching group wins, so order matters. "polished_deepslate" lands here before
        // "polished" can send it to stone, and "mud_bricks" reaches stone through "brick" before
        // "mud" is tested.
        if (has(material, "deepslate", "tuff", "sculk")) return ModSounds.HONEST_FOOTSTEPS_DEEPSLATE;
        if (has(material, "brick", "stone", "basalt", "blackstone", "calcite", "copper", "metal", "netherrack",
                "nylium", "ancient_debris", "lodestone", "chain", "anvil", "amethyst", "dripstone", "glass", "bone",
                "lantern", "nether_ore", "nether_gold_ore", "heavy_core", "vault", "trial_spawner", "polished")) {
            return ModSounds.HONEST_FOOTSTEPS_STONE;
        }
        // Placed before the wool check so "moss_carpet" sounds like grass rather than wool.
        if (has(material, "moss")) return ModSounds.HONEST_FOOTSTEPS_GRASS;
        if (has(material, "wool", "carpet")) return ModSounds.HONEST_FOOTSTEPS_WOOL;
        if (has(material, "snow")) return ModSounds.HONEST_FOOTSTEPS_SNOW;
        if (has(material, "sand", "soul_soil")) return ModSounds.HONEST_FOOTSTEPS_SAND;
        if (has(material, "gravel", "dirt", "mud", "frogspawn")) return ModSounds.HONEST_FOOTSTEPS_GRAVEL;
        // "mangrove_roots" is listed here so it resolves to wood before the grass group's "roots"
        // can take it.
        if (has(material, "wood", "bamboo", "ladder", "scaffolding", "stem", "hanging_sign", "chiseled_bookshelf",
                "mangrove_roots", "shelf")) {
            return ModSounds.HONEST_FOOTSTEPS_WOOD;
        }
        if (has(material, "grass", "moss", "azalea", "leaves", "vine", "crop", "sweet_berry", "roots", "fungus",
                "wart", "sprouts", "dripleaf", "spore", "lily", "petals", "hanging_roots", "cave_vines", "slime",
                "honey", "cobweb", "kelp", "coral", "sponge", "shroomlight", "froglight")) {
            return ModSounds.HONEST_FOOTSTEPS_GRASS;
        }
        // Surfaces no group recognizes step like stone.
        return ModSounds.HONEST_FOOTSTEPS_STONE;
    }

    private static boolean has(String material, String... parts) {
        // Plain substring matching: "sandstone" contains "stone" and is caught by the stone group
        // before "sand" is tested.
        for (String part : parts) if (material.contains(part)) return true;
        return false;
    }
}
