// Stand-in host: NeoForge's game-test server — boots a dedicated-server side, runs every @GameTestHolder test of the mod by batch, prints each result.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestInfo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

public final class GameTestServer {
    static {
        if (System.getProperty("log4j2.loggerContextFactory") == null)
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
    }

    public static final String WORLD = "gametest";
    private static final String HOLDER = "Lnet/neoforged/neoforge/gametest/GameTestHolder;";
    /** Tests are laid out in a grid, this many per row, one cell apart (in blocks) each way, on the ground. */
    private static final int PER_ROW = 8, CELL = 32, GROUND_Y = 64;

    private record Test(String name, String batch, ResourceLocation template, int timeout, Method method) {}

    private record Template(Vec3i size, Map<BlockPos, BlockState> blocks) {}

    private static List<GameTestInfo> current = List.of();
    private static boolean ticked;

    private GameTestServer() {}

    /** Boots the mod as a dedicated server would (no client, client-only classes skipped) on a fresh world run/saves/gametest. */
    public static MinecraftServer boot(Path gameDir) {
        FMLEnvironment.dist = Dist.DEDICATED_SERVER;
        FMLPaths.gameDir = gameDir.toAbsolutePath();
        ModLoader loader = Game.loadMod(Dist.DEDICATED_SERVER, null);
        Path saves = gameDir.resolve("saves");
        LevelStorageSource.LevelStorageAccess access;
        try {
            deleteTree(saves.resolve(WORLD));
            access = new LevelStorageSource(saves).createAccess(WORLD);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The test server's levels come from the flat preset alone, without the data packs' dimensions: the mod's
        // Wings item tests build their dreams in a stand-in plot of the test level, which they need the Wings absent for.
        MinecraftServer server = new MinecraftServer(access, new PrimaryLevelData(WORLD), true);
        Game.startServer(server, loader, false);
        return server;
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }

    /**
     * Runs every game test of the mod (only those whose name matches -Dgametest.filter, a regex, when set),
     * batch after batch, then stops the server. Returns the number of failed tests.
     */
    public static int run(MinecraftServer server) {
        // As in the game, the tests tick at the end of the server tick, before the mod's own ServerTickEvent.Post handlers.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, ServerTickEvent.Post.class, GameTestServer::tickTests);
        String filter = System.getProperty("gametest.filter");
        Pattern only = filter == null ? null : Pattern.compile(filter);
        Map<String, List<Test>> batches = new LinkedHashMap<>();
        for (Test t : collect()) if (only == null || only.matcher(t.name()).find()) batches.computeIfAbsent(t.batch(), b -> new ArrayList<>()).add(t);
        Map<ResourceLocation, Template> templates = new HashMap<>();
        ServerLevel level = server.overworld();
        // The game's test server starts its runner from its first tick, so a test never runs before one whole tick.
        server.tickServer(() -> true);
        int passed = 0, failed = 0, slot = 0;
        for (Map.Entry<String, List<Test>> batch : batches.entrySet()) {
            HostOutput.line("log", "batch " + batch.getKey() + ": " + batch.getValue().size() + " tests");
            List<GameTestInfo> running = new ArrayList<>();
            for (Test t : batch.getValue()) {
                BlockPos origin = new BlockPos(slot % PER_ROW * CELL, GROUND_Y, slot / PER_ROW * CELL);
                slot++;
                Template template = templates.computeIfAbsent(t.template(), GameTestServer::loadTemplate);
                GameTestInfo info = new GameTestInfo(t.name(), level, origin, template == null ? Vec3i.ZERO : template.size(), t.timeout(), h -> invoke(t.method(), h));
                running.add(info);
                if (template == null) info.fail(new GameTestAssertException("Missing test structure: " + t.template()));
                else place(level, origin, template);
            }
            Set<GameTestInfo> reported = new HashSet<>();
            Set<String> tickErrors = new HashSet<>();
            current = running;
            while (true) {
                for (GameTestInfo info : running) {
                    if (!info.isDone() || !reported.add(info)) continue;
                    if (info.hasSucceeded()) {
                        passed++;
                        HostOutput.line("gametest", "PASS " + info.getTestName());
                    } else {
                        failed++;
                        HostOutput.line("gametest", "FAIL " + info.getTestName() + ": " + describe(info.getError()));
                    }
                }
                if (reported.size() == running.size()) break;
                ticked = false;
                try {
                    server.tickServer(() -> true);
                } catch (RuntimeException e) {
                    if (tickErrors.add(String.valueOf(e))) HostOutput.line("log", "server tick failed: " + describe(e));
                }
                if (!ticked) tickTests(null);
            }
        }
        current = List.of();
        HostOutput.line("gametest", passed + " passed, " + failed + " failed");
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        server.stopServer();
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        return failed;
    }

    private static void tickTests(ServerTickEvent.Post e) {
        ticked = true;
        for (GameTestInfo info : current) info.tick();
    }

    /** Every static @GameTest method of every @GameTestHolder class, classes and methods in name order. */
    private static List<Test> collect() {
        List<Test> tests = new ArrayList<>();
        List<String> names = new ArrayList<>(Classpath.classesMentioning(Classpath.modRoots(), HOLDER));
        names.sort(null);
        for (String name : names) {
            Class<?> c;
            try {
                c = Class.forName(name, false, GameTestServer.class.getClassLoader());
            } catch (ClassNotFoundException | LinkageError e) {
                HostOutput.line("log", "skipped " + name + ": " + e);
                continue;
            }
            GameTestHolder holder = c.getAnnotation(GameTestHolder.class);
            if (holder == null) continue;
            List<Method> methods = new ArrayList<>(List.of(c.getDeclaredMethods()));
            methods.sort(Comparator.comparing(Method::getName));
            for (Method m : methods) {
                GameTest gt = m.getAnnotation(GameTest.class);
                if (gt == null || !Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 1 || m.getParameterTypes()[0] != GameTestHelper.class) continue;
                String testName = c.getSimpleName().toLowerCase() + "." + m.getName().toLowerCase();
                PrefixGameTestTemplate prefix = m.getAnnotation(PrefixGameTestTemplate.class);
                if (prefix == null) prefix = c.getAnnotation(PrefixGameTestTemplate.class);
                String template = gt.template().isEmpty() ? testName : (prefix == null || prefix.value() ? c.getSimpleName().toLowerCase() + "." : "") + gt.template();
                ResourceLocation id = template.contains(":") ? ResourceLocation.parse(template) : ResourceLocation.fromNamespaceAndPath(holder.value(), template);
                m.setAccessible(true);
                tests.add(new Test(testName, gt.batch(), id, gt.timeoutTicks(), m));
            }
        }
        return tests;
    }

    private static void invoke(Method m, GameTestHelper helper) {
        try {
            m.invoke(null, helper);
        } catch (InvocationTargetException e) {
            throw ModLoader.rethrow(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A structure file data/NS/structure/PATH.json: {"size":[x,y,z],"blocks":[{"pos":[x,y,z],"state":"ns:block[prop=value]"}...]}; null when missing. */
    private static Template loadTemplate(ResourceLocation id) {
        String path = "data/" + id.getNamespace() + "/structure/" + id.getPath() + ".json";
        try (InputStream in = GameTestServer.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) return null;
            JsonObject json = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            Map<BlockPos, BlockState> blocks = new HashMap<>();
            for (JsonElement b : json.getAsJsonArray("blocks")) {
                JsonObject o = b.getAsJsonObject();
                blocks.put(blockPos(o.get("pos")), VanillaCommands.blockState(o.get("state").getAsString()));
            }
            return new Template(blockPos(json.get("size")), blocks);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static BlockPos blockPos(JsonElement e) {
        var a = e.getAsJsonArray();
        return new BlockPos(a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt());
    }

    /**
     * The test area's chunks are forced, as the game forces them; a forced chunk keeps the chunks within 2 of it
     * loaded too (the ticket's reach), so that is the ticket given here. Then the whole box of the structure is
     * written: its blocks, air elsewhere.
     */
    private static void place(ServerLevel level, BlockPos origin, Template t) {
        for (int cx = origin.getX() >> 4; cx <= (origin.getX() + t.size().getX() - 1) >> 4; cx++)
            for (int cz = origin.getZ() >> 4; cz <= (origin.getZ() + t.size().getZ() - 1) >> 4; cz++) {
                ChunkPos cp = new ChunkPos(cx, cz);
                level.getChunkSource().addRegionTicket(TicketType.FORCED, cp, 2, cp);
            }
        for (int x = 0; x < t.size().getX(); x++)
            for (int y = 0; y < t.size().getY(); y++)
                for (int z = 0; z < t.size().getZ(); z++) {
                    BlockPos rel = new BlockPos(x, y, z);
                    level.setBlock(origin.offset(rel), t.blocks().getOrDefault(rel, Blocks.AIR.defaultBlockState()), Block.UPDATE_CLIENTS);
                }
    }

    /** A failed check reads as its message; anything else as the exception and where it was thrown. */
    private static String describe(Throwable t) {
        if (t instanceof GameTestAssertException || t instanceof net.minecraft.gametest.framework.GameTestTimeoutException) return t.getMessage();
        StackTraceElement[] st = t.getStackTrace();
        return t + (st.length > 0 ? " at " + st[0] : "");
    }
}
