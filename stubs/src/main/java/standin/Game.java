// Stand-in host: one singleplayer game (integrated server + the one client) booted the way NeoForge boots it; typed lines drive it.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

public final class Game implements AutoCloseable {
    static {
        // The event bus logs through log4j's API; without log4j-core, its simple logger (quietly).
        if (System.getProperty("log4j2.loggerContextFactory") == null)
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
    }

    public static final String PLAYER_NAME = "Dev";
    private static ModLoader loader;

    public final MinecraftServer server;
    public final Minecraft client;
    private final UUID playerId;
    private final List<String> lines = new ArrayList<>();
    private final Consumer<String> watcher = lines::add;
    private CommandDispatcher<CommandSourceStack> clientCommands;
    private BlockPos lastBed;
    private boolean open = true;

    /** Boots the game in the folder run/ with the world "world". */
    public static Game boot() { return boot(Path.of("run"), "world"); }

    /** Loads the mod (once per JVM), starts the integrated server for the world, logs in "Dev" with a client. */
    public static synchronized Game boot(Path gameDir, String worldName) { return new Game(gameDir, worldName); }

    private Game(Path gameDir, String worldName) {
        HostOutput.watch(watcher);
        boolean first = loader == null;
        FMLEnvironment.dist = Dist.CLIENT;
        FMLPaths.gameDir = gameDir.toAbsolutePath();
        if (first) new Minecraft(gameDir.toFile());
        client = Minecraft.getInstance();
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + PLAYER_NAME).getBytes(StandardCharsets.UTF_8)), PLAYER_NAME);
        playerId = profile.getId();
        client.setUser(new User(PLAYER_NAME, playerId));
        if (first) loader = loadMod(Dist.CLIENT, client);

        // The integrated server and its levels.
        LevelStorageSource source = new LevelStorageSource(gameDir.resolve("saves"));
        LevelStorageSource.LevelStorageAccess access;
        try {
            access = source.createAccess(worldName);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        IntegratedServer integrated = new IntegratedServer(access, new PrimaryLevelData(worldName));
        server = integrated;
        integrated.setSingleplayerProfile(profile);
        client.setSingleplayerServer(integrated, source);
        client.stopServer = s -> stopServer();
        startServer(server, loader, true);

        // The player: the client joins first, so payloads sent at login find its handlers.
        ServerLevel overworld = server.overworld();
        ServerPlayer player = new ServerPlayer(server, overworld, profile, ClientInformation.createDefault());
        BlockPos spawn = overworld.getSharedSpawnPos();
        player.moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0f, 0f);
        // The game opens at the title screen (its splash shows); the world is picked from there.
        client.setScreen(new net.minecraft.client.gui.screens.TitleScreen());
        client.screenText().forEach(t -> HostOutput.line("screen", t));
        client.setScreen(null);
        ClientLevel clientLevel = new ClientLevel(overworld.dimension());
        client.joinWorld(new LocalPlayer(clientLevel, profile), clientLevel);
        clientCommands = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands));
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        connection.local = true;
        server.getPlayerList().placeNewPlayer(connection, player, CommonListenerCookie.createInitial(profile, false));
        // The client's first tick in the world comes before anything the player types.
        client.tick();
        ServerPlayer in = player();
        HostOutput.line("log", String.format(java.util.Locale.ROOT, "%s joined %s in %s at %.1f %.1f %.1f", PLAYER_NAME, worldName,
                in.level().dimension().location(), in.getX(), in.getY(), in.getZ()));
    }

    /** NeoForge's loading of the mod for the side: its classes, subscribers and the mod-bus events (client: with the client's). */
    static ModLoader loadMod(Dist dist, Minecraft client) {
        ModLoader l = new ModLoader(dist);
        l.load();
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> VanillaCommands.register(e.getDispatcher()));
        Lifecycle.modEvents(l, client);
        return l;
    }

    /**
     * The server's start, shared with the game-test server: its levels (with the data packs' dimensions, such as the
     * Wings, when asked), painting variants, configs, start events.
     */
    static void startServer(MinecraftServer server, ModLoader loader, boolean packDimensions) {
        server.addLevel(new ServerLevel(server, Level.OVERWORLD, ResourceLocation.withDefaultNamespace("overworld")));
        server.addLevel(new ServerLevel(server, Level.NETHER, ResourceLocation.withDefaultNamespace("the_nether")));
        if (packDimensions) for (Map.Entry<String, byte[]> dim : Classpath.resources(n -> n.matches("data/[^/]+/dimension/[^/]+\\.json")).entrySet()) {
            String[] p = dim.getKey().split("/");
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath(p[1], p[3].replace(".json", "")));
            if (server.getLevel(key) != null) continue;
            JsonObject json = JsonParser.parseString(new String(dim.getValue(), StandardCharsets.UTF_8)).getAsJsonObject();
            server.addLevel(new ServerLevel(server, key, ResourceLocation.parse(json.get("type").getAsString())));
        }
        // Data-driven painting variants, read from the data packs (the mod's data/*/painting_variant/).
        var paintings = server.registryAccess().registryOrThrow(Registries.PAINTING_VARIANT);
        for (Map.Entry<String, byte[]> file : Classpath.resources(n -> n.matches("data/[^/]+/painting_variant/[^/]+\\.json")).entrySet()) {
            String[] p = file.getKey().split("/");
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(p[1], p[3].replace(".json", ""));
            JsonObject json = JsonParser.parseString(new String(file.getValue(), StandardCharsets.UTF_8)).getAsJsonObject();
            if (!paintings.containsKey(id)) net.minecraft.core.Registry.register(paintings, id, new net.minecraft.world.entity.decoration.PaintingVariant(
                    json.get("width").getAsInt(), json.get("height").getAsInt(), ResourceLocation.parse(json.get("asset_id").getAsString())));
        }
        Lifecycle.loadServerConfigs(loader, server);
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher(), new CommandBuildContext() {}));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
    }

    /** The logged-in player (a new object after a respawn). */
    public ServerPlayer player() { return server.getPlayerList().getPlayer(playerId); }

    /** Every line printed since boot. */
    public List<String> lines() { return lines; }

    /** False once quit, or once the game itself ended (server stopped, client closed, the player disconnected). */
    public boolean isOpen() { return open && !server.isShutdown() && client.isRunning() && player() != null; }

    /** True until quit or the client stopped itself: after leaving the world the client still runs (its screens tick). */
    public boolean clientRunning() { return open && client.isRunning(); }

    /** One game tick: the server tick, then the client tick. */
    public List<String> tick(int n) {
        int from = lines.size();
        for (int i = 0; i < n && clientRunning(); i++) tickOnce();
        return new ArrayList<>(lines.subList(from, lines.size()));
    }

    /** A pause screen stops the integrated server's ticks, not the client's. */
    private void tickOnce() {
        net.minecraft.Util.millis += 50;
        if (!client.isPaused() && !server.isShutdown()) server.tickServer(() -> true);
        client.tick();
    }

    /** Runs one typed line (see the README for the verbs) and returns the lines it printed. */
    public List<String> run(String line) {
        int from = lines.size();
        line = line.trim();
        if (!clientRunning()) return List.of();
        if (!isOpen() && !line.matches("(wait|screen|hud|click|type|quit)\\b.*")) {
            HostOutput.line("log", "no world is open: only wait, screen, hud, click, type, quit");
            return new ArrayList<>(lines.subList(from, lines.size()));
        }
        try {
            if (line.startsWith("/")) command(line.substring(1));
            else if (!line.isEmpty()) action(line.split("\\s+", 2)[0], line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "");
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            HostOutput.line("log", "bad line: " + line);
        }
        return new ArrayList<>(lines.subList(from, lines.size()));
    }

    /** A command from the player: the client's own commands first, as NeoForge does, then the server's. */
    private void command(String command) {
        CommandSourceStack source = player().createCommandSourceStack();
        ParseResults<CommandSourceStack> local = clientCommands.parse(command, source);
        if (!local.getReader().canRead() && local.getExceptions().isEmpty() && local.getContext().getCommand() != null) {
            try {
                clientCommands.execute(local);
            } catch (CommandSyntaxException e) {
                source.sendFailure(Component.literal(e.getRawMessage()));
            }
        } else {
            server.getCommands().performPrefixedCommand(source, command);
        }
    }

    private void action(String verb, String rest) {
        ServerPlayer player = player();
        String[] a = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        switch (verb) {
            case "place" -> place(player, placement(player, a[0], pos(player, a, 1)), pos(player, a, 1));
            case "mine" -> mine(player, pos(player, a, 0));
            case "key" -> {
                // A key press: the client consumes the click on its next tick.
                net.minecraft.client.KeyMapping key = net.minecraft.client.KeyMapping.ALL.get(a[0]);
                if (key == null) HostOutput.line("log", "no key mapping '" + a[0] + "'");
                else { key.press(); tick(1); }
            }
            case "break" -> breakBlock(player, pos(player, a, 0));
            case "use" -> use(player, pos(player, a, 0));
            case "interact" -> interact(player, a[0]);
            case "see" -> see(pos(player, a, 0));
            case "write" -> write(player, pos(player, a, 0), rest.split("\\s+", 4).length > 3 ? rest.split("\\s+", 4)[3] : "");
            case "useitem" -> useItem(player);
            case "hold" -> {
                int slot = Integer.parseInt(a[0]);
                // A main-inventory slot (9..35) is swapped into the selected hotbar slot, as the number key does in the inventory screen.
                var inv = player.getInventory();
                if (slot >= 9) inv.setItem(slot, inv.items.set(inv.selected, inv.getItem(slot)));
                else inv.selected = slot;
                if (client.player != null) client.player.syncFrom(player); // the client did the swap itself
                HostOutput.line("log", "holding " + player.getMainHandItem().getHoverName().getString());
            }
            case "chat" -> chat(player, rest);
            case "look" -> {
                player.setYRot(Float.parseFloat(a[0]));
                player.setYHeadRot(Float.parseFloat(a[0]));
                player.setXRot(Float.parseFloat(a[1]));
                // The client turns first, as with the mouse: a frame with the new view and a client tick come before the server's next tick.
                client.player.syncFrom(player);
                client.gameRenderer.renderFrame(1.0F);
                client.tick();
            }
            case "walk" -> walk(player, new Vec3(VanillaCommands.coord(a[0], player.getX()), VanillaCommands.coord(a[1], player.getY()),
                    VanillaCommands.coord(a[2], player.getZ())));
            case "wait" -> tick(Integer.parseInt(a[0]));
            case "realtime" -> {
                // Real seconds at the game's pace, 20 ticks a second, for work the game hands to other threads (native dialogs).
                long end = System.nanoTime() + (long) (Double.parseDouble(a[0]) * 1e9);
                while (System.nanoTime() < end && clientRunning()) {
                    tick(1);
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                    net.minecraft.Util.millis -= 50; // the real time slept already moved the game's clock
                }
            }
            case "sleep" -> sleep(player);
            case "respawn" -> server.getPlayerList().respawn(player, false, Entity.RemovalReason.KILLED);
            case "screen" -> {
                if (client.screen == null) HostOutput.line("screen", "none open");
                else client.screenText().forEach(t -> HostOutput.line("screen", t));
            }
            case "hud" -> client.hudText().forEach(t -> HostOutput.line("hud", t));
            case "f3" -> client.getDebugOverlay().toggleOverlay();
            case "esc" -> {
                if (client.screen != null) client.screen.keyPressed(256, 0, 0);
            }
            case "config" -> {
                // The Mods screen's Config button: the mod's config screen from its IConfigScreenFactory.
                net.neoforged.fml.ModContainer mod = loader.containers.get(a[0]);
                var factory = mod == null ? java.util.Optional.<net.neoforged.neoforge.client.gui.IConfigScreenFactory>empty()
                        : mod.getCustomExtension(net.neoforged.neoforge.client.gui.IConfigScreenFactory.class);
                if (factory.isEmpty()) HostOutput.line("log", "no config screen for '" + a[0] + "'");
                else client.setScreen(factory.get().createScreen(mod, client.screen));
            }
            case "tooltip" -> client.player.getMainHandItem().getTooltipLines(net.minecraft.world.item.Item.TooltipContext.of(client.level),
                    client.player, net.minecraft.world.item.TooltipFlag.NORMAL).forEach(c -> HostOutput.line("tooltip", c.getString()));
            case "click" -> click(rest);
            case "type" -> {
                var box = client.screen == null ? null : client.screen.widgets().stream()
                        .filter(w -> w instanceof net.minecraft.client.gui.components.EditBox).findFirst().orElse(null);
                if (box == null) HostOutput.line("log", "no text field on the screen");
                else ((net.minecraft.client.gui.components.EditBox) box).type(rest);
            }
            case "where" -> HostOutput.line("log", String.format(java.util.Locale.ROOT, "%s in %s at %.2f %.2f %.2f, facing %.0f %.0f, time %d",
                    PLAYER_NAME, player.level().dimension().location(), player.getX(), player.getY(), player.getZ(),
                    player.getYRot(), player.getXRot(), player.level().getDayTime()));
            case "quit" -> close();
            default -> HostOutput.line("log", "unknown verb '" + verb + "': / (a command), place, break, mine, use, interact, see, write, useitem, hold, key, chat, look, walk, wait, realtime, sleep, respawn, screen, hud, f3, esc, config, tooltip, click, type, where, quit");
        }
    }

    /** Clicks the open screen's button whose label contains the text (case ignored). */
    private void click(String label) {
        if (client.screen != null) for (var w : client.screen.widgets())
            if (w instanceof net.minecraft.client.gui.components.Button b
                    && b.getMessage().getString().toLowerCase(java.util.Locale.ROOT).contains(label.toLowerCase(java.util.Locale.ROOT))) {
                if (!b.isActive()) HostOutput.line("screen", "[" + b.getMessage().getString() + "] is not active");
                b.onClick(0, 0);
                return;
            }
        HostOutput.line("log", "no button '" + label + "' on the screen");
    }

    private static BlockPos pos(ServerPlayer player, String[] a, int i) {
        return BlockPos.containing(VanillaCommands.coord(a[i], player.getX()), VanillaCommands.coord(a[i + 1], player.getY()),
                VanillaCommands.coord(a[i + 2], player.getZ()));
    }

    /** The state a typed block is placed as: as typed with properties, else the block's own choice for placement. */
    private static BlockState placement(ServerPlayer player, String typed, BlockPos pos) {
        BlockState state = VanillaCommands.blockState(typed);
        if (typed.contains("[")) return state;
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        return state.getBlock().getStateForPlacement(new net.minecraft.world.item.context.BlockPlaceContext(
                new UseOnContext(player, InteractionHand.MAIN_HAND, hit)));
    }

    /** Placing as the game does: only where the block can stay; the block is set, EntityPlaceEvent posted, and undone when canceled. */
    private void place(ServerPlayer player, BlockState state, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        if (state == null || !state.canSurvive(level, pos)) {
            HostOutput.line("block", "nothing can be placed at " + at(pos));
            return;
        }
        BlockSnapshot before = BlockSnapshot.create(level.dimension(), level, pos);
        BlockState against = level.getBlockState(pos.below());
        level.setBlock(pos, state, Block.UPDATE_ALL_IMMEDIATE);
        if (NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(before, against, player)).isCanceled()) {
            level.setBlock(pos, before.getState(), Block.UPDATE_ALL);
            HostOutput.line("block", "the " + name(state) + " could not be placed at " + at(pos));
            return;
        }
        state.getBlock().setPlacedBy(level, pos, state, player, new ItemStack(state.getBlock().asItem()));
        HostOutput.line("block", "placed " + name(state) + " at " + at(pos));
    }

    /** Breaking as the game does (ServerPlayerGameMode.destroyBlock): BreakEvent first; when it passes, the block is destroyed and drops. */
    private void breakBlock(ServerPlayer player, BlockPos pos) {
        BlockState state = player.serverLevel().getBlockState(pos);
        if (state.isAir()) return;
        if (!player.gameMode.destroyBlock(pos)) {
            HostOutput.line("block", "the " + name(state) + " at " + at(pos) + " does not break");
            return;
        }
        HostOutput.line("block", "broke " + name(state) + " at " + at(pos));
    }

    /** Mining by hand: the dig speed (PlayerEvent.BreakSpeed may change it) sets how many ticks it takes, then the block breaks. */
    private void mine(ServerPlayer player, BlockPos pos) {
        BlockState state = player.level().getBlockState(pos);
        float hardness = state.getBlock().defaultDestroyTime();
        if (state.isAir() || hardness < 0) return;
        float speed = NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.BreakSpeed(player, state, 1f, pos)).getNewSpeed();
        int ticks = (int) Math.ceil(hardness * (state.canHarvestBlock(player.level(), pos, player) ? 30 : 100) / speed);
        HostOutput.line("block", "mining " + name(state) + " at " + at(pos) + " takes " + ticks + " ticks");
        tick(ticks);
        if (isOpen()) breakBlock(player(), pos);
    }

    /** The block the client shows at the place, with its tint when a colour handler gives it one. */
    private void see(BlockPos pos) {
        BlockState state = client.level.getBlockState(pos);
        int tint = client.getBlockColors().getColor(state, client.level, pos, 0);
        HostOutput.line("block", "the client shows " + name(state) + " at " + at(pos) + (tint == -1 ? "" : String.format(", tinted #%06x", tint & 0xFFFFFF)));
    }

    private static String name(BlockState state) { return BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString(); }

    private static String at(BlockPos pos) { return pos.getX() + " " + pos.getY() + " " + pos.getZ(); }

    /** Right-clicking a block: RightClickBlock, then the held item on the block, the block itself, then the item's useOn. */
    private void use(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        InteractionHand hand = InteractionHand.MAIN_HAND;
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit)).isCanceled()) return;
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof BedBlock) lastBed = pos;
        ItemStack stack = player.getItemInHand(hand);
        ItemInteractionResult r = state.useItemOn(stack, level, player, hand, hit);
        if (r.consumesAction()) return;
        if (r == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && state.useWithoutItem(level, player, hit).consumesAction()) return;
        if (!stack.isEmpty()) stack.useOn(new UseOnContext(player, hand, hit));
    }

    /** Writing on a sign as its edit screen does: right-click (the player holds the edit lock while typing), the lines ("|" between them), Done. */
    private void write(ServerPlayer player, BlockPos pos, String text) {
        if (!(player.level().getBlockEntity(pos) instanceof net.minecraft.world.level.block.entity.SignBlockEntity sign)) {
            HostOutput.line("log", "no sign at " + at(pos));
            return;
        }
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
        sign.setAllowedPlayerEditor(player.getUUID());
        tick(2);
        net.minecraft.world.level.block.entity.SignText t = sign.getFrontText();
        String[] lines = text.split("\\|", 4);
        for (int i = 0; i < lines.length; i++) t = t.setMessage(i, Component.literal(lines[i].trim()));
        sign.setText(t, true);
        sign.setAllowedPlayerEditor(null);
        HostOutput.line("block", "wrote on the sign at " + at(pos) + ": " + text);
    }

    /** Right-clicking the nearest entity of a type within reach (6 blocks): EntityInteract, then the entity's interact. */
    private void interact(ServerPlayer player, String type) {
        net.minecraft.world.entity.EntityType<?> kind = BuiltInRegistries.ENTITY_TYPE.get(VanillaCommands.id(type));
        Entity target = player.serverLevel().getEntities((Entity) null, player.getBoundingBox().inflate(6), e -> e.getType() == kind).stream()
                .min(java.util.Comparator.comparingDouble(e -> e.distanceToSqr(player))).orElse(null);
        if (target == null) {
            HostOutput.line("log", "no " + type + " within reach");
            return;
        }
        InteractionHand hand = InteractionHand.MAIN_HAND;
        String what = target.getName().getString();
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, hand, target)).isCanceled())
            HostOutput.line("entity", what + " did not respond");
        else HostOutput.line("entity", "used " + player.getItemInHand(hand).getHoverName().getString() + " on " + what + ": "
                + target.interact(player, hand).name().toLowerCase(java.util.Locale.ROOT));
    }

    /** Using the held item: RightClickItem, then the item's use. */
    private void useItem(ServerPlayer player) {
        InteractionHand hand = InteractionHand.MAIN_HAND;
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, hand)).isCanceled()) return;
        InteractionResultHolder<ItemStack> r = player.getItemInHand(hand).getItem().use(player.level(), player, hand);
        player.setItemInHand(hand, r.getObject());
    }

    private void chat(ServerPlayer player, String text) {
        Component message = Component.literal(text);
        ServerChatEvent e = NeoForge.EVENT_BUS.post(new ServerChatEvent(player, text, message));
        if (e.isCanceled()) return;
        server.getPlayerList().broadcastSystemMessage(Component.literal("<" + PLAYER_NAME + "> ").append(e.getMessage()), false);
    }

    /** Vanilla walking speed: 4.317 blocks a second. */
    private static final double WALK_PER_TICK = 4.317 / 20;

    /** Walks toward the target at walking speed, facing where it goes. */
    private void walk(ServerPlayer player, Vec3 target) {
        while (isOpen()) {
            player = player();
            Vec3 at = player.position();
            Vec3 d = target.subtract(at);
            if (d.length() < 1e-3) break;
            Vec3 step = d.length() <= WALK_PER_TICK ? d : d.normalize().scale(WALK_PER_TICK);
            float yaw = (float) Math.toDegrees(Math.atan2(-step.x, step.z));
            player.absMoveTo(at.x + step.x, at.y + step.y, at.z + step.z, d.horizontalDistance() > 1e-3 ? yaw : player.getYRot(), player.getXRot());
            tickOnce();
        }
    }

    /** Lies down in the bed used last (if not lying already) and lets the night pass: ticks until the player wakes. */
    private void sleep(ServerPlayer player) {
        if (!player.isSleeping()) {
            if (lastBed == null) {
                HostOutput.line("log", "no bed used yet: 'use x y z' a bed first");
                return;
            }
            use(player, lastBed);
        }
        for (int i = 0; i < 24000 && isOpen() && player().isSleeping(); i++) tickOnce();
    }

    /** Quits: the client disconnects, which stops the server. */
    @Override
    public void close() {
        if (!open) return;
        open = false;
        if (client.getSingleplayerServer() == server) client.disconnect(null);
        stopServer();
        HostOutput.unwatch(watcher);
    }

    /** ServerStoppingEvent, the players leave and all is saved, ServerStoppedEvent. */
    private void stopServer() {
        if (server.isShutdown()) return;
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        server.stopServer();
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        HostOutput.line("log", "the server stopped");
    }
}
