// Stand-in host: the few vanilla commands a tester needs (setblock, fill, tp, time, give, summon, effect, damage), plainly parsed;
// they reply with the game's translatable commands.* lines.
package standin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

final class VanillaCommands {
    private interface Body {
        int run(CommandSourceStack source, String[] args) throws CommandSyntaxException;
    }

    /** The rest of the command line as one argument; each command splits and reads it itself. */
    private static final ArgumentType<String> REST = reader -> {
        String rest = reader.getRemaining();
        reader.setCursor(reader.getString().length());
        return rest;
    };

    private VanillaCommands() {}

    static void register(CommandDispatcher<CommandSourceStack> d) {
        add(d, "setblock", VanillaCommands::setblock);
        add(d, "fill", VanillaCommands::fill);
        add(d, "tp", VanillaCommands::tp);
        add(d, "teleport", VanillaCommands::tp);
        add(d, "time", VanillaCommands::time);
        add(d, "give", VanillaCommands::give);
        add(d, "summon", VanillaCommands::summon);
        add(d, "effect", VanillaCommands::effect);
        add(d, "damage", VanillaCommands::damage);
    }

    private static void add(CommandDispatcher<CommandSourceStack> d, String name, Body body) {
        d.register(Commands.literal(name).requires(s -> s.hasPermission(2))
                .then(Commands.argument("args", REST)
                        .executes(c -> call(c, body))));
    }

    private static int call(CommandContext<CommandSourceStack> c, Body body) throws CommandSyntaxException {
        try {
            return body.run(c.getSource(), StringArgumentType.getString(c, "args").trim().split("\\s+"));
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            c.getSource().sendFailure(Component.literal(e.getMessage() == null ? "Incorrect argument for command" : e.getMessage()));
            return 0;
        }
    }

    // --- argument parsing ---

    static double coord(String s, double base) {
        if (s.startsWith("~")) return base + (s.length() == 1 ? 0 : Double.parseDouble(s.substring(1)));
        return Double.parseDouble(s);
    }

    static BlockPos pos(CommandSourceStack src, String[] a, int i) {
        Vec3 p = src.getPosition();
        return BlockPos.containing(coord(a[i], p.x), coord(a[i + 1], p.y), coord(a[i + 2], p.z));
    }

    static ResourceLocation id(String s) {
        return s.contains(":") ? ResourceLocation.parse(s) : ResourceLocation.withDefaultNamespace(s);
    }

    /** "stone", "minecraft:oak_door[half=upper,facing=east]". */
    static BlockState blockState(String s) {
        int b = s.indexOf('[');
        ResourceLocation key = id(b < 0 ? s : s.substring(0, b));
        if (!BuiltInRegistries.BLOCK.containsKey(key)) throw new IllegalArgumentException("Unknown block type '" + key + "'");
        Block block = BuiltInRegistries.BLOCK.get(key);
        BlockState state = block.defaultBlockState();
        if (b >= 0) {
            for (String kv : s.substring(b + 1, s.length() - 1).split(",")) {
                String[] p = kv.split("=");
                Property<?> prop = block.getStateDefinition().getProperty(p[0].trim());
                if (prop == null) throw new IllegalArgumentException("Block " + key + " does not have property '" + p[0] + "'");
                state = with(state, prop, p[1].trim());
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> prop, String value) {
        T v = prop.getValue(value).orElseThrow(() -> new IllegalArgumentException("Invalid value '" + value + "' for " + prop.getName()));
        return state.setValue(prop, v);
    }

    static ServerPlayer target(CommandSourceStack src, String s) {
        // @a and @p resolve to a single player here: the source, or else the first online player.
        // In vanilla, @a selects every player and @p the nearest one. Any other selector, such as
        // @e, is looked up as a player name and fails with "No player was found".
        if (s.equals("@s") || s.equals("@p") || s.equals("@a")) {
            if (src.getEntity() instanceof ServerPlayer p) return p;
            return src.getServer().getPlayerList().getPlayers().get(0);
        }
        ServerPlayer p = src.getServer().getPlayerList().getPlayerByName(s);
        if (p == null) throw new IllegalArgumentException("No player was found");
        return p;
    }

    // --- the commands ---

    private static int setblock(CommandSourceStack src, String[] a) {
        BlockPos pos = pos(src, a, 0);
        // This always reports success, even when the block already has that state, and it ignores
        // any mode word after the block. Vanilla setblock fails on an unchanged block and honours
        // replace, keep and destroy.
        src.getLevel().setBlock(pos, blockState(a[3]), Block.UPDATE_ALL);
        src.sendSuccess(() -> Component.translatable("commands.setblock.success", pos.getX(), pos.getY(), pos.getZ()), true);
        return 1;
    }

    private static int fill(CommandSourceStack src, String[] a) {
        BlockPos from = pos(src, a, 0), to = pos(src, a, 3);
        BlockState state = blockState(a[6]);
        ServerLevel level = src.getLevel();
        int n = 0;
        // No volume limit is checked and every block in the box is counted. Vanilla fill rejects
        // boxes over its size limit and counts only the blocks that changed.
        for (BlockPos p : BlockPos.betweenClosed(from, to)) {
            level.setBlock(p.immutable(), state, Block.UPDATE_ALL);
            n++;
        }
        int count = n;
        src.sendSuccess(() -> Component.translatable("commands.fill.success", count), true);
        return n;
    }

    /** tp x y z [yaw pitch] | tp <player> x y z | tp <player>: moves the player (the source by default). */
    private static int tp(CommandSourceStack src, String[] a) throws CommandSyntaxException {
        ServerPlayer who;
        int i = 0;
        // Two player names (tp <player> <player>) fall into the coordinate branch and fail to
        // parse, whereas vanilla teleports the first player to the second.
        if (a.length == 1 || a.length == 4 || a.length == 6 && !isCoord(a[0])) {
            if (a.length == 1) {
                ServerPlayer to = target(src, a[0]);
                who = src.getPlayerOrException();
                who.teleportTo(to.serverLevel(), to.getX(), to.getY(), to.getZ(), to.getYRot(), to.getXRot());
                src.sendSuccess(() -> Component.translatable("commands.teleport.success.entity.single", who.getDisplayName(), to.getDisplayName()), true);
                return 1;
            }
            who = target(src, a[0]);
            i = 1;
        } else {
            who = src.getPlayerOrException();
        }
        // Whole-number x and z are used as given, and "~" is relative to the player being moved.
        // Vanilla centres whole-number x and z on the block (5 becomes 5.5) and resolves "~" from
        // the command source. "^" local coordinates are not supported here.
        double x = coord(a[i], who.getX()), y = coord(a[i + 1], who.getY()), z = coord(a[i + 2], who.getZ());
        float yaw = a.length > i + 3 ? (float) coord(a[i + 3], who.getYRot()) : who.getYRot();
        float pitch = a.length > i + 4 ? (float) coord(a[i + 4], who.getXRot()) : who.getXRot();
        who.teleportTo(src.getLevel(), x, y, z, yaw, pitch);
        src.sendSuccess(() -> Component.translatable("commands.teleport.success.location.single", who.getDisplayName(),
                String.format(java.util.Locale.ROOT, "%.2f", x), String.format(java.util.Locale.ROOT, "%.2f", y), String.format(java.util.Locale.ROOT, "%.2f", z)), true);
        return 1;
    }

    private static boolean isCoord(String s) { return s.startsWith("~") || s.matches("-?[0-9.]+"); }

    private static int time(CommandSourceStack src, String[] a) {
        ServerLevel level = src.getServer().overworld();
        switch (a[0]) {
            case "set" -> {
                long t = switch (a[1]) {
                    case "day" -> 1000;
                    case "noon" -> 6000;
                    case "night" -> 13000;
                    case "midnight" -> 18000;
                    default -> Long.parseLong(a[1]);
                };
                for (ServerLevel l : src.getServer().getAllLevels()) l.setDayTime(t);
                src.sendSuccess(() -> Component.translatable("commands.time.set", t), true);
                return (int) t;
            }
            case "add" -> {
                long t = Long.parseLong(a[1]);
                for (ServerLevel l : src.getServer().getAllLevels()) l.setDayTime(l.getDayTime() + t);
                long now = level.getDayTime();
                src.sendSuccess(() -> Component.translatable("commands.time.set", now), true);
                // This reports the overworld's full day time. Vanilla reports the day time of the
                // source's level modulo 24000.
                return (int) now;
            }
            case "query" -> {
                long t = switch (a[1]) {
                    case "daytime" -> level.getDayTime() % 24000L;
                    case "gametime" -> level.getGameTime();
                    case "day" -> level.getDayTime() / 24000L;
                    default -> throw new IllegalArgumentException("Unknown time query '" + a[1] + "'");
                };
                src.sendSuccess(() -> Component.translatable("commands.time.query", t), false);
                return (int) t;
            }
            default -> throw new IllegalArgumentException("Unknown time action '" + a[0] + "'");
        }
    }

    /** give <player> <item>[custom_name='"Name"'] [count] */
    private static int give(CommandSourceStack src, String[] a) {
        ServerPlayer who = target(src, a[0]);
        int b = a[1].indexOf("[custom_name=");
        ResourceLocation key = id(b < 0 ? a[1] : a[1].substring(0, b));
        Item item = BuiltInRegistries.ITEM.get(key);
        if (item == Items.AIR) throw new IllegalArgumentException("Unknown item '" + key + "'");
        int count = a.length > 2 ? Integer.parseInt(a[2]) : 1;
        // One stack holding the whole count is made, even past the item's maximum stack size.
        // Vanilla splits the amount into several stacks.
        ItemStack stack = new ItemStack(item, count);
        if (b >= 0) stack.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME,
                Component.literal(a[1].substring(b + 13, a[1].length() - 1).replaceAll("^['\"]+|['\"]+$", "")));
        Component name = stack.getDisplayName();
        if (!who.getInventory().add(stack)) who.drop(stack, false);
        src.sendSuccess(() -> Component.translatable("commands.give.success.single", count, name, who.getDisplayName()), true);
        return count;
    }

    /** summon <entity> [x y z] */
    private static int summon(CommandSourceStack src, String[] a) {
        ResourceLocation key = id(a[0]);
        if (!BuiltInRegistries.ENTITY_TYPE.containsKey(key)) throw new IllegalArgumentException("Unknown entity '" + key + "'");
        ServerLevel level = src.getLevel();
        Entity e = BuiltInRegistries.ENTITY_TYPE.get(key).create(level);
        if (e == null) throw new IllegalArgumentException("Unable to summon entity");
        Vec3 p = src.getPosition();
        e.moveTo(a.length > 3 ? coord(a[1], p.x) : p.x, a.length > 3 ? coord(a[2], p.y) : p.y,
                a.length > 3 ? coord(a[3], p.z) : p.z, 0f, 0f);
        // Mobs get no finalizeSpawn call here, unlike vanilla summon without NBT, so spawn setup
        // such as equipment is skipped.
        level.addFreshEntity(e);
        src.sendSuccess(() -> Component.translatable("commands.summon.success", e.getDisplayName()), true);
        return 1;
    }

    /** damage <player> <amount> [type]: hurts the player with a damage source of the type (default generic). */
    private static int damage(CommandSourceStack src, String[] a) {
        ServerPlayer who = target(src, a[0]);
        float amount = Float.parseFloat(a[1]);
        var type = net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DAMAGE_TYPE, id(a.length > 2 ? a[2] : "generic"));
        if (!who.hurt(who.level().damageSources().source(type), amount)) throw new IllegalArgumentException("Unable to damage " + who.getGameProfile().getName());
        src.sendSuccess(() -> Component.translatable("commands.damage.success", amount, who.getDisplayName()), true);
        return 1;
    }

    /** effect give <player> <effect> [seconds] [amplifier] | effect clear <player> [effect] */
    private static int effect(CommandSourceStack src, String[] a) {
        ServerPlayer who = target(src, a[1]);
        if (a[0].equals("clear")) {
            if (a.length > 2) {
                var effect = effectHolder(a[2]);
                who.removeEffect(effect);
                src.sendSuccess(() -> Component.translatable("commands.effect.clear.specific.success.single", effect.value().getDisplayName(), who.getDisplayName()), true);
            } else {
                // Clearing always reports success, whereas vanilla fails when the player had no
                // effect to remove.
                who.removeAllEffects();
                src.sendSuccess(() -> Component.translatable("commands.effect.clear.everything.success.single", who.getDisplayName()), true);
            }
            return 1;
        }
        if (!a[0].equals("give")) throw new IllegalArgumentException("Unknown effect action '" + a[0] + "'");
        var effect = effectHolder(a[2]);
        int seconds = a.length > 3 ? Integer.parseInt(a[3]) : 30;
        int amplifier = a.length > 4 ? Integer.parseInt(a[4]) : 0;
        who.addEffect(new MobEffectInstance(effect, seconds * 20, amplifier));
        src.sendSuccess(() -> Component.translatable("commands.effect.give.success.single", effect.value().getDisplayName(), who.getDisplayName()), true);
        return 1;
    }

    private static net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> effectHolder(String s) {
        ResourceLocation key = id(s);
        return BuiltInRegistries.MOB_EFFECT.getHolder(key)
                .orElseThrow(() -> new IllegalArgumentException("Unknown effect '" + key + "'"));
    }
}
