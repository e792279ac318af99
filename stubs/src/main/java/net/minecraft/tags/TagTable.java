// Stand-in helper (no Minecraft counterpart): resolves tags the way the game's tag loading would, from
// data/<ns>/tags/<registry>/<path>.json files on the classpath on top of a plain table of the vanilla
// and common ("c") tags the mod uses, since the game's own data files are not here.
package net.minecraft.tags;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.ResourceScan;

/**
 * Resolved members stay cached for the rest of the run, so tag files are read once, while the game
 * rebuilds its tags on every data reload.
 */
public final class TagTable {
    private TagTable() {}

    private static final String COLORS = "white orange magenta light_blue yellow lime pink gray light_gray cyan purple blue brown green red black";
    private static final String WOODS = "oak spruce birch jungle acacia dark_oak mangrove cherry";
    private static final String ALL_WOODS = WOODS + " bamboo crimson warped";

    /** "registry tag: entries"; {c}, {w} and {W} repeat an entry over colours, tree woods and all woods; #x names another tag. */
    private static final String[] VANILLA = {
        "block beds: {c}_bed",
        "block wool: {c}_wool",
        "block terracotta: terracotta {c}_terracotta",
        "block leaves: {w}_leaves azalea_leaves flowering_azalea_leaves",
        "block overworld_natural_logs: {w}_log",
        "block logs: {w}_log stripped_{w}_log {w}_wood stripped_{w}_wood crimson_stem warped_stem",
        "block planks: {W}_planks",
        "block wooden_stairs: {W}_stairs",
        "block wooden_slabs: {W}_slab",
        "block stairs: #wooden_stairs stone_stairs cobblestone_stairs mossy_cobblestone_stairs stone_brick_stairs mossy_stone_brick_stairs sandstone_stairs quartz_stairs brick_stairs",
        "block slabs: #wooden_slabs stone_slab smooth_stone_slab cobblestone_slab mossy_cobblestone_slab stone_brick_slab mossy_stone_brick_slab sandstone_slab brick_slab",
        "block wooden_doors: {W}_door",
        "block doors: #wooden_doors iron_door",
        "block trapdoors: {W}_trapdoor iron_trapdoor",
        "block fence_gates: {W}_fence_gate",
        "block fences: {W}_fence nether_brick_fence",
        "block walls: cobblestone_wall mossy_cobblestone_wall stone_brick_wall mossy_stone_brick_wall brick_wall sandstone_wall",
        "block fire: fire soul_fire",
        "block campfires: campfire soul_campfire",
        "block base_stone_overworld: stone granite diorite andesite tuff deepslate",
        "block base_stone_nether: netherrack basalt blackstone",
        "block dirt: dirt grass_block podzol coarse_dirt mycelium rooted_dirt moss_block mud muddy_mangrove_roots",
        "block sand: sand red_sand suspicious_sand",
        "block small_flowers: dandelion poppy blue_orchid allium azure_bluet red_tulip orange_tulip white_tulip pink_tulip oxeye_daisy cornflower lily_of_the_valley wither_rose torchflower",
        "block tall_flowers: sunflower lilac peony rose_bush pitcher_plant",
        "block flowers: #small_flowers #tall_flowers flowering_azalea_leaves flowering_azalea mangrove_propagule cherry_leaves pink_petals chorus_flower spore_blossom",
        "block saplings: oak_sapling spruce_sapling birch_sapling jungle_sapling acacia_sapling dark_oak_sapling cherry_sapling azalea flowering_azalea mangrove_propagule",
        "block crops: beetroots carrots potatoes wheat melon_stem pumpkin_stem torchflower_crop pitcher_crop",
        "block cave_vines: cave_vines cave_vines_plant",
        "block wall_signs: {W}_wall_sign",
        "block standing_signs: {W}_sign",
        "block all_signs: #standing_signs #wall_signs {W}_hanging_sign {W}_wall_hanging_sign",
        "block dead_bush_may_place_on: #sand #terracotta #dirt",
        "block stone_bricks: stone_bricks mossy_stone_bricks cracked_stone_bricks chiseled_stone_bricks",
        "block replaceable: air void_air cave_air water lava short_grass fern dead_bush seagrass tall_seagrass fire soul_fire snow vine glow_lichen light tall_grass large_fern structure_void bubble_column warped_roots nether_sprouts crimson_roots hanging_roots",
        "block replaceable_by_trees: #leaves short_grass fern dead_bush vine glow_lichen sunflower lilac rose_bush peony tall_grass large_fern hanging_roots pitcher_plant water seagrass tall_seagrass warped_roots nether_sprouts crimson_roots",
        "block snow: snow snow_block powder_snow",
        "block corals: tube_coral brain_coral bubble_coral fire_coral horn_coral tube_coral_fan brain_coral_fan bubble_coral_fan fire_coral_fan horn_coral_fan",
        "block beehives: bee_nest beehive",
        "block inside_step_sound_blocks: powder_snow sculk_vein glow_lichen lily_pad small_amethyst_bud pink_petals",
        "block combination_step_sound_blocks: moss_carpet snow nether_sprouts warped_roots crimson_roots {c}_carpet",
        "block portals: nether_portal end_portal end_gateway",
        "block c:glass_blocks: glass tinted_glass {c}_stained_glass",
        "block c:glass_panes: glass_pane {c}_stained_glass_pane",
        "block c:ores: coal_ore deepslate_coal_ore iron_ore deepslate_iron_ore copper_ore deepslate_copper_ore gold_ore deepslate_gold_ore redstone_ore deepslate_redstone_ore emerald_ore deepslate_emerald_ore lapis_ore deepslate_lapis_ore diamond_ore deepslate_diamond_ore nether_gold_ore nether_quartz_ore ancient_debris",
        "block c:chests: chest trapped_chest ender_chest",
        "block c:barrels: barrel",
        "entity_type c:bosses: ender_dragon wither",
        "damage_type bypasses_invulnerability: out_of_world generic_kill",
    };

    private static final Map<String, Set<ResourceLocation>> RESOLVED = new HashMap<>();
    private static Map<String, List<String>> raw;

    /** Tag directory of a registry: data/<ns>/tags/<dir>/. */
    private static String dir(ResourceLocation registry) { return registry.getPath(); }

    private static Map<String, List<String>> raw() {
        if (raw != null) return raw;
        raw = new HashMap<>();
        for (String line : VANILLA) {
            int sp = line.indexOf(' '), colon = line.indexOf(": ", sp);
            String tag = ResourceLocation.parse(line.substring(sp + 1, colon)).toString();
            List<String> entries = new ArrayList<>();
            for (String e : line.substring(colon + 1).trim().split(" ")) expand(e, entries);
            raw.put(line.substring(0, sp) + " " + tag, entries);
        }
        for (Map.Entry<String, List<URL>> f : ResourceScan.list("data").entrySet()) {
            String[] p = f.getKey().split("/", 4);
            if (p.length < 4 || !p[2].equals("tags") || !p[3].endsWith(".json")) continue;
            String rest = p[3].substring(0, p[3].length() - 5);
            int slash = rest.startsWith("worldgen/") ? rest.indexOf('/', 9) : rest.indexOf('/');
            if (slash < 0) continue;
            String key = rest.substring(0, slash) + " " + p[1] + ":" + rest.substring(slash + 1);
            for (URL url : f.getValue()) {
                JsonObject json = JsonParser.parseString(ResourceScan.read(url)).getAsJsonObject();
                // Only replace and values are read here; NeoForge's remove list is ignored, unlike
                // in the game.
                List<String> entries = json.has("replace") && json.get("replace").getAsBoolean()
                        ? new ArrayList<>() : new ArrayList<>(raw.getOrDefault(key, List.of()));
                for (JsonElement v : json.getAsJsonArray("values"))
                    entries.add(v.isJsonObject() ? v.getAsJsonObject().get("id").getAsString() : v.getAsString());
                raw.put(key, entries);
            }
        }
        return raw;
    }

    private static void expand(String e, List<String> out) {
        String var = e.contains("{c}") ? "{c}" : e.contains("{w}") ? "{w}" : e.contains("{W}") ? "{W}" : null;
        if (var == null) { out.add(e); return; }
        for (String v : (var.equals("{c}") ? COLORS : var.equals("{w}") ? WOODS : ALL_WOODS).split(" ")) out.add(e.replace(var, v));
    }

    private static Set<ResourceLocation> members(String registryDir, ResourceLocation tag, Set<String> seen) {
        String key = registryDir + " " + tag;
        Set<ResourceLocation> done = RESOLVED.get(key);
        if (done != null) return done;
        Set<ResourceLocation> out = new LinkedHashSet<>();
        if (seen.add(key)) {
            // An unknown tag, or a reference back to a tag still being resolved, adds nothing
            // here, while the game fails to load such a tag.
            for (String e : raw().getOrDefault(key, List.of())) {
                if (e.startsWith("#")) out.addAll(members(registryDir, ResourceLocation.parse(e.substring(1)), seen));
                else out.add(ResourceLocation.parse(e));
            }
        }
        RESOLVED.put(key, out);
        return out;
    }

    public static boolean contains(TagKey<?> tag, ResourceKey<?> element) {
        return members(dir(tag.registry().location()), tag.location(), new HashSet<>()).contains(element.location());
    }

    @SuppressWarnings("unchecked")
    public static <T> Stream<TagKey<T>> tagsOf(ResourceKey<T> element) {
        String d = dir(element.registry()) + " ";
        ResourceKey<? extends Registry<T>> registry = (ResourceKey<? extends Registry<T>>) (Object) ResourceKey.createRegistryKey(element.registry());
        return raw().keySet().stream().filter(k -> k.startsWith(d)).sorted()
                .map(k -> TagKey.create(registry, ResourceLocation.parse(k.substring(d.length()))))
                .filter(t -> contains(t, element));
    }
}
