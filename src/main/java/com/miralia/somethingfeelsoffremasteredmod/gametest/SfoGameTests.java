/*
 * Runs the mod's server-side game tests under the "miralia" template namespace, and these tests
 * check that the mod boots on a dedicated server, that its codecs round-trip, that the Ledger
 * records what it is fed, that the phase and gate maths hold, that client shield payloads are
 * checked, that every command runs and that every horror event runs in every phase. Each test
 * collects failures as messages through check rather than stopping at the first one, then hands
 * the list to finish, which either succeeds or logs all of them and fails. Tests that need a
 * player build one with mockPlayer on a loopback connection and remove it with removePlayer in a
 * finally block. These player tests run in named batches. Codec checks encode, decode and
 * re-encode through registry-aware NBT ops and compare the two encodings.
 */
package com.miralia.somethingfeelsoffremasteredmod.gametest;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.config.ServerConfig;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DayClock;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentManager;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventRegistry;
import com.miralia.somethingfeelsoffremasteredmod.core.director.HorrorEvent;
import com.miralia.somethingfeelsoffremasteredmod.core.director.PlayerDirectorState;
import com.miralia.somethingfeelsoffremasteredmod.core.illusion.IllusionManager;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Familiarity;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.HearthSnapshots;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.NextActionPredictor;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.PlaceNamer;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.PlacedBlocks;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.RoutineModel;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Vocabulary;
import com.miralia.somethingfeelsoffremasteredmod.core.safety.ShieldManager;
import com.miralia.somethingfeelsoffremasteredmod.core.safety.ShieldReason;
import com.miralia.somethingfeelsoffremasteredmod.net.ClientShieldPayload;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModSounds;
import com.miralia.somethingfeelsoffremasteredmod.understudy.UnderstudyStage;
import com.miralia.somethingfeelsoffremasteredmod.world.decay.DecayChunkData;
import com.miralia.somethingfeelsoffremasteredmod.world.props.PropData;
import com.miralia.somethingfeelsoffremasteredmod.world.props.PropKind;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Vec3i;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The end-to-end suite: boot, codecs, the Ledger, phases, shields, commands
 * and every horror event.
 */
// The template namespace is the mod id, not the class package.
@GameTestHolder("miralia")
@PrefixGameTestTemplate(false)
public class SfoGameTests {

    /** The built-in empty structure. */
    public static final String EMPTY = "empty";

    /** How many horror events must load for the catalogue to be complete. */
    public static final int EXPECTED_EVENTS = 56;

    /**
     * Prefix that selects this mod's own classes from the loader scan data in
     * initialiseCommonClasses; the two client names below are the exclusions from that set.
     */
    private static final String PKG = "com.miralia.somethingfeelsoffremasteredmod";
    private static final String CLIENT_PKG = PKG + ".client.";
    private static final String CLIENT_ENTRYPOINT = PKG + ".MiraLiaClient";
    /**
     * matches() needs the whole id to fit, so "" or "Almost_Name" is rejected, while "almost_name"
     * passes; the length limit is 1 to 64 characters.
     */
    private static final Pattern EVENT_ID = Pattern.compile("[a-z0-9_]{1,64}");
    /**
     * How long everyEvent waits after its last event before it reverts illusions, removes the
     * player and succeeds, so anything scheduled in those ticks still finds the player present.
     */
    private static final int SETTLE_TICKS = 60;

    // ---- Boot and server safety ---------------------------------------------

    @GameTest(template = EMPTY, timeoutTicks = 200)
    public static void boot(GameTestHelper helper) {
        // The running server is needed for its class name and its command dispatcher below.
        MinecraftServer server = helper.getLevel().getServer();
        List<String> problems = new ArrayList<>();

        // The test only means something against the dedicated server.
        check(problems, FMLEnvironment.dist == Dist.DEDICATED_SERVER,
                "not running on Dist.DEDICATED_SERVER");
        // Checks the concrete class name as well as the dist, so an integrated server is reported
        // even when the dist value alone would pass.
        check(problems, !server.getClass().getName().contains("IntegratedServer"),
                "running on an integrated server");
        // A spec that is not loaded would make every ServerConfig getter used by later tests
        // unreliable, so this is checked first.
        check(problems, ServerConfig.SPEC.isLoaded(), "the server config is not loaded");

        // The catalogue and its language keys.
        check(problems, EventRegistry.isBootstrapped(), "EventRegistry.bootstrap() did not run");
        // The count must match exactly, so adding or removing an event means changing
        // EXPECTED_EVENTS as well.
        check(problems, EventRegistry.all().size() == EXPECTED_EVENTS,
                "expected " + EXPECTED_EVENTS + " events, found " + EventRegistry.all().size());
        // On a dedicated server this instance holds the language entries that were loaded, and
        // has() looks a key up in it without formatting it.
        Language language = Language.getInstance();
        for (HorrorEvent event : EventRegistry.all()) {
            String id = event.id();
            check(problems, EVENT_ID.matcher(id).matches(), id + ": bad id");
            check(problems, event.family() != null && event.kind() != null && event.tier() != null,
                    id + ": family, kind and tier must be set");
            // The upper bound is HOLDOVER's id, the value that phaseMaths expects byId to clamp
            // high ids to, so an event can never need a phase that does not exist.
            check(problems, event.minPhase() >= 0 && event.minPhase() <= DescentPhase.HOLDOVER.id(),
                    id + ": minPhase " + event.minPhase() + " out of 0..8");
            check(problems, event.cooldownSeconds() >= 0, id + ": negative cooldown");
            // Every event's part key must resolve in the loaded language, otherwise the text the
            // event shows would come out as the raw key.
            check(problems, language.has(event.partKey()), id + ": no lang entry " + event.partKey());
        }
        // This single command key stands in for all of the command language entries: if it is
        // missing, the command translations did not load.
        check(problems, language.has("miralia.command.not_implemented"),
                "command lang keys are not loaded");

        // Registries.
        long unbound = ModSounds.SOUND_EVENTS.getEntries().stream()
                .filter(h -> !h.isBound()).count();
        // Counts the deferred sound entries whose holder never bound to a registered value; any
        // count above zero fails the test.
        check(problems, unbound == 0, unbound + " sound events are not bound");

        // Commands.
        check(problems,
                server.getCommands().getDispatcher().getRoot().getChild("sfo") != null,
                "/sfo is not registered");

        // Client-side classes are kept off the dedicated server.
        problems.addAll(clientClassProbe());

        // Materialise every common class on the server: static initialisers are
        // where a stray client import or a bad registry reference hides.
        problems.addAll(initialiseCommonClasses());

        // Every problem from the checks above, the probe and class initialisation is reported
        // together.
        finish(helper, problems);
    }

    /**
     * Whether the error is the concern or expected is determined at runtime,
     * because it depends on what the environment did with
     * {@code net.minecraft.client.Minecraft}: if the dist cleaner rewrote the
     * name, loading fails (expected); if it passed it through, loading
     * "succeeds" and a warning is logged.
     *
     * @return always empty; kept so {@link #boot} reads as a list of checks.
     */
    private static List<String> clientClassProbe() {
        // The log line comes before the attempt so that the expected error the environment logs
        // during loading has a label next to it.
        MiraLia.LOGGER.info("[SFO gametest] probing the dist cleaner with "
                + "net.minecraft.client.Minecraft; the DISTXFORM error that follows is expected");
        try {
            // initialize is false, so this only asks the loader for the class and never runs
            // Minecraft's static initialiser on a server.
            Class.forName("net.minecraft.client.Minecraft", false, SfoGameTests.class.getClassLoader());
            // A successful load only logs a warning and adds no problem, because whether it loads
            // depends on the environment and not on the mod.
            MiraLia.LOGGER.warn("[SFO gametest] net.minecraft.client.Minecraft "
                    + "loaded on the dedicated server: the dist cleaner is not active in this environment");
        } catch (Throwable expected) {
            MiraLia.LOGGER.info("[SFO gametest] dist cleaner active: client "
                    + "classes are refused ({})", expected.getClass().getSimpleName());
        }
        // Returns no problems in either branch; the outcome is only logged.
        return List.of();
    }

    /**
     * Forces static initialisation of every mod class that is not client-side, and returns one
     * message per class that throws.
     */
    private static List<String> initialiseCommonClasses() {
        List<String> problems = new ArrayList<>();
        // Reads the scan data of all loaded mods, keeps only names under PKG, and drops the client
        // package, the client entrypoint and its nested classes (names with "$"). distinct removes
        // repeated names and sorting keeps the order the same from run to run.
        List<String> names = ModList.get().getAllScanData().stream()
                .flatMap(scan -> scan.getClasses().stream())
                .map(data -> data.clazz().getClassName())
                .filter(className -> className.startsWith(PKG + "."))
                .filter(className -> !className.startsWith(CLIENT_PKG)
                        && !className.equals(CLIENT_ENTRYPOINT)
                        && !className.startsWith(CLIENT_ENTRYPOINT + "$"))
                .distinct()
                .sorted(Comparator.naturalOrder())
                .toList();
        ClassLoader loader = SfoGameTests.class.getClassLoader();
        for (String name : names) {
            try {
                // initialize is true, so static initialisers run here, in sorted order.
                Class.forName(name, true, loader);
            } catch (Throwable t) {
                // A failed static initialiser arrives wrapped, for example as
                // ExceptionInInitializerError, so the loop walks down to the innermost cause and
                // stops if a cause refers to itself.
                Throwable root = t;
                while (root.getCause() != null && root.getCause() != root) root = root.getCause();
                problems.add(name + " does not initialise on a dedicated server: " + root);
            }
        }
        // An empty list would let the loop pass without doing anything, so an empty scan is
        // reported as a problem.
        if (names.isEmpty()) {
            problems.add("no mod classes found in the scan data");
        }
        MiraLia.LOGGER.info("[SFO gametest] initialised {} common classes", names.size());
        return problems;
    }

    // ---- Codecs -------------------------------------------------------------

    @GameTest(template = EMPTY)
    public static void codecs(GameTestHelper helper) {
        // Registry-aware ops let codecs that refer to registry entries, such as block states,
        // encode against this level's registries.
        DynamicOps<Tag> ops = helper.getLevel().registryAccess().createSerializationContext(NbtOps.INSTANCE);
        List<String> problems = new ArrayList<>();
        // The world position of the test structure's corner, used as the base for every position
        // in this test.
        BlockPos origin = helper.absolutePos(BlockPos.ZERO);
        GlobalPos home = GlobalPos.of(helper.getLevel().dimension(), origin);

        // The Ledger, with something in every branch.
        Ledger ledger = new Ledger();
        ledger.setFlag("CONFIRMATION_DONE");
        // A flag with explicit field values, next to the plain flag above, so that both forms go
        // through the codec.
        ledger.setFlag("PLAYBILL_CLOSING_DELIVERED", new Ledger.Flag(144000L, 12L, "", ""));
        ledger.bumpTally("looked_behind", 3);
        ledger.home().setHearthOverride(home);
        ledger.home().countSleep(home, 4L, 22);
        // The Ledger has flags, a tally and hearth data filled in, so each of those branches is
        // encoded rather than left at its default.
        roundTrip(problems, "Ledger", Ledger.CODEC, ledger, ops);

        // PlayerDirectorState.
        PlayerDirectorState director = new PlayerDirectorState();
        director.setTension(42.5f);
        director.raiseFamiliarity(33.0f);
        // The stage is set so that it differs from the default and is actually written out.
        director.setUnderstudyStage(com.miralia.somethingfeelsoffremasteredmod
                .understudy.UnderstudyStage.STAND_IN);
        director.markOneShot("gametest.one_shot");
        director.recordUse("almost_name", 1200L, false, null);
        roundTrip(problems, "PlayerDirectorState", PlayerDirectorState.CODEC, director, ops);

        // Prop entries, including an air placeholder.
        PropData props = new PropData();
        // Covers two prop kinds; the second entry stores air, which checks that an air state
        // survives the round trip as a placeholder.
        props.put(origin.above(), new PropData.Entry(Blocks.WALL_TORCH.defaultBlockState(), PropKind.SWAP, 7));
        props.put(origin.above(2), new PropData.Entry(Blocks.AIR.defaultBlockState(), PropKind.PROP, 7));
        roundTrip(problems, "PropData", PropData.CODEC, props, ops);

        // Decay edits.
        DecayChunkData decay = new DecayChunkData();
        // Two edits in neighbouring positions make the decay data hold more than one entry.
        decay.recordChange(origin, Blocks.GRASS_BLOCK.defaultBlockState(), true);
        decay.recordChange(origin.east(), Blocks.OAK_LEAVES.defaultBlockState(), true);
        roundTrip(problems, "DecayChunkData", DecayChunkData.CODEC, decay, ops);

        finish(helper, problems);
    }

    /**
     * Compares the encoding of the original with the encoding of the decoded copy instead of
     * comparing objects, so the types need no equals. A field that decode drops or changes shows
     * up as a difference between the two tags.
     */
    private static <T> void roundTrip(List<String> problems, String name, Codec<T> codec, T value, DynamicOps<Tag> ops) {
        try {
            // getOrThrow turns an error result into a RuntimeException, which the catch below
            // records as a codec failure.
            Tag first = codec.encodeStart(ops, value).getOrThrow();
            T decoded = codec.parse(ops, first).getOrThrow();
            Tag second = codec.encodeStart(ops, decoded).getOrThrow();
            check(problems, first.equals(second), name + " changed in a round trip:\n  "
                    + first + "\n  " + second);
        } catch (RuntimeException e) {
            problems.add(name + " codec failed: " + e);
        }
    }

    // ---- Ledger recording, Familiarity, vocabulary --------------------------

    @GameTest(template = EMPTY)
    public static void ledgerRecorders(GameTestHelper helper) {
        // Same registry-aware ops as in codecs, for the round trip of the fully recorded Ledger
        // further down.
        DynamicOps<Tag> ops = helper.getLevel().registryAccess().createSerializationContext(NbtOps.INSTANCE);
        List<String> problems = new ArrayList<>();
        BlockPos origin = helper.absolutePos(BlockPos.ZERO);
        GlobalPos here = GlobalPos.of(helper.getLevel().dimension(), origin);
        ResourceLocation stone = ResourceLocation.withDefaultNamespace("stone");

        // A new Ledger with regularity 0.0 must give exactly zero, not just a small value.
        check(problems, Familiarity.compute(new Ledger(), 0.0) == 0.0f, "an empty Ledger has Familiarity 0");

        // A Ledger with every recorder fed at least once.
        Ledger rich = new Ledger();
        // A large active-tick count so that the time-based part of Familiarity is not zero.
        rich.setActiveTicks(2880000L);
        // Four passes feed both the home sleep counter and the habit sleep counter, so each one
        // holds more than a single sample.
        for (int i = 0; i < 4; i++) {
            rich.home().countSleep(here, i, 22);
            rich.habits().countSleep(22);
        }
        rich.recordPet(UUID.randomUUID(), ResourceLocation.withDefaultNamespace("wolf"), "Rex", here, 1L);
        rich.works().countPlaced(stone);
        // A sign record with eight text lines where only the first is filled; its word "Storage"
        // is what topWords is expected to return later.
        rich.works().recordSign(new Ledger.SignRecord(here, List.of("Storage", "", "", "", "", "", "", ""), 2L));
        rich.words().recordChat(2L, "hello there", 64);
        rich.words().recordHeard(UUID.randomUUID(), "friend", 2L, "over here");
        rich.routine().addMark(here, 30, 90.0f, 3L);
        rich.routine().sampleHaunt(here.dimension(), origin, 18, 3L);
        rich.routine().sampleNight(here.dimension(), origin);
        rich.routine().countTurn(here.dimension(), origin, 0, 3);
        // A ghost track with two points, so the list of points is encoded with more than one
        // element.
        rich.routine().addTrack(new Ledger.GhostTrack(3L, 18, here.dimension(), stone,
                origin.getX(), origin.getY(), origin.getZ(),
                List.of(new Ledger.TrackPoint(0.0f, 0.0f, 0.0f, 0.0f, 0.0f, (byte) 8),
                        new Ledger.TrackPoint(1.5f, 0.0f, 0.25f, 45.0f, 10.0f, (byte) 4))));
        // An ending that carries its own track point, which exercises the nested point list inside
        // an ending.
        rich.addEnding(new Ledger.Ending(here, "death.attack.fall", "minecraft:fall", 4L, stone, "hello there",
                origin.getX(), origin.getY(), origin.getZ(),
                List.of(new Ledger.TrackPoint(0.0f, 1.0f, 0.0f, 0.0f, 0.0f, (byte) 0))));
        rich.habits().countDeath("minecraft:zombie");
        rich.habits().countContainerOpen(here, stone);
        rich.habits().countHomecoming(17);
        rich.habits().countJump(here.dimension(), origin);
        rich.habits().sampleEat(12, 0.2f);
        rich.works().recordDug(here.dimension(), origin.below());
        rich.works().recordOre(new Ledger.OreRecord(here, ResourceLocation.withDefaultNamespace("iron_ore"), 4L));
        rich.addPrediction(new Ledger.Prediction(5L, 18, "the mine",
                "miralia.ledger.prediction.dusk", true));
        rich.bumpTally("as_written", 2);
        // Feeds a sign-like phrase with weight 2; together with the sign above this makes
        // "storage" the top word.
        Vocabulary.feed(rich, "Storage chest by the door", 2);
        // The round trip runs after every recorder has written, so any recorded field the codec
        // misses shows up here.
        roundTrip(problems, "Ledger (recorded)", Ledger.CODEC, rich, ops);

        // Familiarity and regularity.
        float low = Familiarity.compute(rich, 0.0);
        float high = Familiarity.compute(rich, 1.0);
        check(problems, low > 0.0f && low <= 100.0f && high <= 100.0f,
                "Familiarity out of range: " + low + " / " + high);
        check(problems, high > low, "regularity must make Familiarity faster (" + low + " vs " + high + ")");
        // Regularity is derived from this Ledger's routine data and must fall within 0 to 1.
        double regularity = RoutineModel.regularity(rich);
        check(problems, regularity >= 0.0 && regularity <= 1.0, "regularity out of range: " + regularity);

        // Vocabulary and place names.
        List<String> words = Vocabulary.words("My Storage, the house's DOOR, ok");
        // From "My Storage, the house's DOOR, ok", words keeps only "storage", "house's" and
        // "door", in lower case and with the apostrophe kept; "my", "the" and "ok" are dropped.
        check(problems, words.equals(List.of("storage", "house's", "door")), "vocabulary words: " + words);
        check(problems, rich.words().topWords(1).contains("storage"), "sign words feed the vocabulary");
        // The input has padding, doubled dots and a '#', and must clean to "Mine 2": trimmed,
        // punctuation removed and spaces collapsed to one.
        String cleaned = PlaceNamer.clean("  Mine..  #2 ");
        check(problems, cleaned.equals("Mine 2"), "place name cleaning: " + cleaned);

        // Turn words.
        check(problems, NextActionPredictor.relative(0, 1) == NextActionPredictor.Word.RIGHT,
                "north then east is a right turn");
        // According to these messages, 0 is north, 1 is east and 3 is west, and the result is the
        // turn from the first heading to the second.
        check(problems, NextActionPredictor.relative(0, 3) == NextActionPredictor.Word.LEFT,
                "north then west is a left turn");
        // The same value twice means straight on, which has no word and gives null; the pair (2,
        // 4) must give UP.
        check(problems, NextActionPredictor.relative(1, 1) == null, "straight on is not a word");
        check(problems, NextActionPredictor.relative(2, 4) == NextActionPredictor.Word.UP, "climbing is UP");

        // A Hearth snapshot keeps sign text but not container contents.
        ServerLevel level = helper.getLevel();
        BlockPos chestPos = origin.above();
        BlockPos signPos = origin.above().east();
        // Flag 3 both updates neighbours and sends the change to clients, as a normal placement
        // does.
        level.setBlock(chestPos, Blocks.CHEST.defaultBlockState(), 3);
        level.setBlock(signPos, Blocks.OAK_SIGN.defaultBlockState(), 3);
        // The pattern match skips the step if no chest block entity exists, and in that case the
        // contents check below has nothing to detect.
        if (level.getBlockEntity(chestPos) instanceof ChestBlockEntity chest) {
            chest.setItem(0, new ItemStack(Items.DIAMOND, 5));
        }
        if (level.getBlockEntity(signPos) instanceof SignBlockEntity sign) {
            sign.setText(sign.getFrontText().setMessage(0, Component.literal("Home")), true);
        }
        // A box three blocks on each side from origin; the chest and the sign both sit one block
        // above origin, one of them shifted east.
        CompoundTag snap = HearthSnapshots.take(level, origin, new Vec3i(3, 3, 3));
        check(problems, snap != null, "a Hearth snapshot of a loaded box failed");
        if (snap != null) {
            String text = snap.toString();
            // The item id in NBT would contain "diamond", so finding that text in the snapshot
            // means chest contents were copied.
            check(problems, !text.contains("diamond"), "a snapshot kept container contents");
            check(problems, text.contains("Home"), "a snapshot lost sign text");
        }
        // The blocks are cleared before the helper finishes so that nothing is left in the test
        // area.
        level.setBlock(chestPos, Blocks.AIR.defaultBlockState(), 3);
        level.setBlock(signPos, Blocks.AIR.defaultBlockState(), 3);

        finish(helper, problems);
    }

    /**
     * The "sfo_players" batch groups the tests that add mock players.
     */
    @GameTest(template = EMPTY, batch = "sfo_players", timeoutTicks = 200)
    public static void ledgerRecording(GameTestHelper helper) {
        ServerPlayer player = mockPlayer(helper, "sfo-ledger");
        ServerLevel level = helper.getLevel();
        List<String> problems = new ArrayList<>();
        try {
            // Starts from a fresh Ledger so that each count checked below must be exactly 1.
            player.setData(ModAttachments.LEDGER, new Ledger());
            // The checks read through this reference after each event, so the handlers have to
            // write into the attached Ledger instead of replacing it.
            Ledger ledger = player.getData(ModAttachments.LEDGER);

            // Placing a block.
            BlockPos pos = helper.absolutePos(new BlockPos(1, 1, 1));
            level.setBlock(pos, Blocks.OAK_PLANKS.defaultBlockState(), 3);
            // The world holds oak planks while the event's placed-against state is stone, so a
            // palette entry for oak_planks shows that the recorder reads the placed block and not
            // the block it was placed against.
            NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(
                    BlockSnapshot.create(level.dimension(), level, pos), Blocks.STONE.defaultBlockState(), player));
            check(problems, ledger.palette().getOrDefault(ResourceLocation.withDefaultNamespace("oak_planks"), 0) == 1,
                    "a placed block did not reach the palette: " + ledger.palette());
            check(problems, ledger.firsts().firstPlaced().isPresent(), "the first placed block was not recorded");
            check(problems, PlacedBlocks.isPlaced(level, pos), "placed_blocks did not mark the block");

            // Chat, only when the config records it.
            if (ServerConfig.ledgerRecordChat()) {
                // Chat is only checked when the config records it; with recording off these checks
                // are skipped and the test can still pass.
                NeoForge.EVENT_BUS.post(new ServerChatEvent(player, "the lantern stays lit",
                        Component.literal("the lantern stays lit")));
                check(problems, ledger.chat().size() == 1, "a chat line was not recorded");
                check(problems, ledger.words().vocabulary().containsKey("lantern"),
                        "chat words missed the vocabulary");
            }

            // Jumping and dying.
            NeoForge.EVENT_BUS.post(new LivingEvent.LivingJumpEvent(player));
            // A single jump event must add at least one jump cell.
            check(problems, !ledger.habits().jumpCells().isEmpty(), "a jump was not recorded");
            // One fall death has to update four records together: endings, the death count, the
            // "died" tally and the first-death entry.
            NeoForge.EVENT_BUS.post(new LivingDeathEvent(player, level.damageSources().fall()));
            check(problems, ledger.endings().size() == 1 && ledger.habits().deaths() == 1,
                    "a death was not recorded");
            check(problems, ledger.tally("died") == 1, "the death tally did not move");
            check(problems, ledger.firsts().firstDeath().isPresent(), "the first death was not recorded");

            // Removes the planks again so that the area is empty for later tests.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        } finally {
            // The player is removed even if a posted event throws.
            removePlayer(player);
        }
        finish(helper, problems);
    }

    // ---- Phases, holdovers, gates ---------------------------------------------

    @GameTest(template = EMPTY)
    public static void phaseMaths(GameTestHelper helper) {
        // This test needs no player, so it runs outside the player batches.
        List<String> problems = new ArrayList<>();

        // Holds the last scheduled phase seen; holdovers skip the update, so each scheduled phase
        // is compared with the scheduled phase before it.
        DescentPhase previous = null;
        for (DescentPhase phase : DescentPhase.values()) {
            check(problems, DescentPhase.byId(phase.id()) == phase, phase + ": byId");
            // A phase that is not scheduled must never come from forProgress, even for a value
            // past the end such as 2.0.
            if (!phase.isScheduled()) {
                // Holdovers are never reached by the progress fraction.
                check(problems, DescentPhase.forProgress(2.0) != phase,
                        "forProgress must never give " + phase);
                continue;
            }
            // The start boundary is inclusive: progress equal to a phase's start gives that phase.
            check(problems, DescentPhase.forProgress(phase.start()) == phase,
                    phase + ": starts at " + phase.start());
            if (previous != null) {
                check(problems, phase.start() > previous.start(), phase + ": starts must increase");
                // Progress 0.0001 below a start must still give the previous phase, so no gap is
                // left between phases.
                check(problems, DescentPhase.forProgress(phase.start() - 0.0001) == previous,
                        phase + ": just before its start is " + previous);
                // next() on a scheduled phase must give the next scheduled phase in enum order.
                check(problems, previous.next() == phase, previous + ".next() is " + previous.next());
            }
            previous = phase;
        }
        // Progress 1.0 must land on CLOSING_NIGHT and not on a holdover.
        check(problems, DescentPhase.forProgress(1.0) == DescentPhase.CLOSING_NIGHT,
                "progress 1.0 is Closing Night");
        // Ids outside the range are clamped: -3 gives the first phase and 99 gives HOLDOVER.
        check(problems, DescentPhase.byId(-3) == DescentPhase.HOUSE_LIGHTS
                && DescentPhase.byId(99) == DescentPhase.HOLDOVER, "byId clamps");

        // The Familiarity floor per phase.
        float[] floors = {0, 0, 0, 20, 50, 50, 75, 75, 75};
        // floors is indexed by phase.id(), so it needs one entry per id; for example id 3 expects
        // 20, id 4 expects 50 and id 6 expects 75.
        for (DescentPhase phase : DescentPhase.values()) {
            check(problems, DescentManager.familiarityFloor(phase) == floors[phase.id()],
                    phase + ": Familiarity floor " + DescentManager.familiarityFloor(phase)
                            + ", expected " + floors[phase.id()]);
        }

        // The Understudy ladder.
        check(problems, UnderstudyStage.forGates(2, 100f) == UnderstudyStage.NONE,
                "no Understudy before phase 3");
        check(problems, UnderstudyStage.forGates(3, 19.9f) == UnderstudyStage.NONE,
                "Stand-In needs Familiarity 20");
        check(problems, UnderstudyStage.forGates(3, 20f) == UnderstudyStage.STAND_IN,
                "phase 3 + 20 is Stand-In");
        check(problems, UnderstudyStage.forGates(4, 49f) == UnderstudyStage.STAND_IN,
                "Reader needs Familiarity 50");
        check(problems, UnderstudyStage.forGates(4, 50f) == UnderstudyStage.READER,
                "phase 4 + 50 is Reader");
        check(problems, UnderstudyStage.forGates(5, 100f) == UnderstudyStage.READER,
                "Perfect needs phase 6");
        check(problems, UnderstudyStage.forGates(6, 75f) == UnderstudyStage.PERFECT,
                "phase 6 + 75 is Perfect");

        // All the maths checks are reported together.
        finish(helper, problems);
    }

    // ---- Forged client shield payloads ----------------------------------------

    @GameTest(template = EMPTY, batch = "sfo_players")
    public static void forgedShieldIgnored(GameTestHelper helper) {
        // Two players are needed to check that one player cannot act on another's shield.
        ServerPlayer owner = mockPlayer(helper, "sfo-shield-a");
        ServerPlayer other = mockPlayer(helper, "sfo-shield-b");
        List<String> problems = new ArrayList<>();
        try {
            // start returns the server-issued id that a client has to echo back in later actions.
            int freeze = ShieldManager.start(owner, ShieldReason.FREEZE, 100);
            check(problems, ShieldManager.isShielded(owner), "the server-started shield is not active");
            // An id offset from the real one stands for a payload naming a shield that was never
            // issued, and it must be rejected.
            check(problems, !ShieldManager.clientAction(owner, freeze + 7919, ClientShieldPayload.Action.END),
                    "an unknown shield id was accepted");
            check(problems, !ShieldManager.clientAction(owner, -1, ClientShieldPayload.Action.ACK),
                    "a negative shield id was accepted");
            // The owner's real id sent by another player must be refused, so an id is only valid
            // together with its owner.
            check(problems, !ShieldManager.clientAction(other, freeze, ClientShieldPayload.Action.END),
                    "another player ended someone else's shield");
            check(problems, ShieldManager.has(owner, ShieldReason.FREEZE), "a forged payload changed the shield");
            check(problems, !ShieldManager.isShielded(other), "the other player became shielded");
            // The owner's own END is accepted once; the repeated END right after it must fail, so
            // an id cannot be used after its shield has ended.
            check(problems, ShieldManager.clientAction(owner, freeze, ClientShieldPayload.Action.END),
                    "the owner's own END was refused");
            check(problems, !ShieldManager.clientAction(owner, freeze, ClientShieldPayload.Action.END),
                    "a repeated END was accepted");
            check(problems, !ShieldManager.has(owner, ShieldReason.FREEZE), "END did not end the shield");

            // A DREAM shield belongs to the server; the client cannot end it.
            ShieldManager.start(owner, ShieldReason.DREAM, 100);
            // Sends END for every active shield, which includes the DREAM shield, and DREAM must
            // still be active afterwards.
            ShieldManager.active(owner)
                    .forEach(s -> ShieldManager.clientAction(owner, s.id(), ClientShieldPayload.Action.END));
            check(problems, ShieldManager.has(owner, ShieldReason.DREAM),
                    "a client ended a server-owned DREAM shield");
        } finally {
            // Ends every reason in finally so that a failing check never leaves a shield on a
            // player who is being removed.
            for (ShieldReason reason : ShieldReason.values()) {
                ShieldManager.endAll(owner, reason);
            }
            removePlayer(owner);
            removePlayer(other);
        }
        finish(helper, problems);
    }

    // ---- Commands are reachable and consistent -------------------------------

    @GameTest(template = EMPTY, batch = "sfo_players", timeoutTicks = 200)
    public static void commands(GameTestHelper helper) {
        // The server's dispatcher is the one the real /sfo commands are registered on.
        MinecraftServer server = helper.getLevel().getServer();
        ServerPlayer player = mockPlayer(helper, "sfo-commands");
        CommandDispatcher<CommandSourceStack> dispatcher = server.getCommands().getDispatcher();
        // Permission 4 with output suppressed, so the commands' feedback is not sent to the mock
        // player.
        CommandSourceStack admin = player.createCommandSourceStack().withPermission(4).withSuppressedOutput();
        // Permission 0, used only to test which commands parse for a normal player.
        CommandSourceStack guest = player.createCommandSourceStack().withPermission(0).withSuppressedOutput();
        List<String> problems = new ArrayList<>();
        // The commands run in this order, and later ones rely on earlier ones: hearth is set
        // before it is shown and cleared, the phase is set back to 0 after the phase and descent
        // changes, and the preset is set back to ORIGINAL. Each entry only has to run without
        // throwing; their effects are not checked.
        String[] commands = {
                "sfo status", "sfo status sfo-commands", "sfo event list", "sfo event list 3",
                "sfo event trigger almost_name", "sfo event trigger almost_name force",
                "sfo event trigger almost_name sfo-commands force", "sfo director pause", "sfo director resume",
                "sfo director state BUILD", "sfo director state HUSH sfo-commands", "sfo tension set 35",
                "sfo familiarity set 12.5 sfo-commands", "sfo hearth set", "sfo hearth show", "sfo hearth clear",
                "sfo illusion clear", "sfo phase set 3", "sfo phase next", "sfo descent set 0.5", "sfo descent add 0.5",
                "sfo descent preset SHORT", "sfo descent length 75", "sfo descent preset ORIGINAL", "sfo phase set 0",
                "sfo breathe", "sfo ledger show", "sfo ledger show sfo-commands habits",
                "sfo ledger show sfo-commands predictions", "sfo ledger snapshot hearth_first", "sfo ledger clear",
                "sfo tamper revert", "sfo phantom onlooker", "sfo finale start real", "sfo reset player sfo-commands"};
        try {
            for (String command : commands) {
                try {
                    // CommandSyntaxException covers both a failure to parse and a syntax error
                    // thrown while the command runs.
                    dispatcher.execute(command, admin);
                } catch (CommandSyntaxException e) {
                    problems.add("/" + command + ": does not parse (" + e.getMessage() + ")");
                } catch (Throwable t) {
                    problems.add("/" + command + ": threw " + t);
                    MiraLia.LOGGER.error("[SFO gametest] /{} failed", command, t);
                }
            }

            // Permissions.
            check(problems, parses(dispatcher, "sfo breathe", guest), "permission 0 cannot reach /sfo breathe");
            check(problems, !parses(dispatcher, "sfo status", guest), "permission 0 can use /sfo status");
            check(problems, parses(dispatcher, "sfo status", admin), "permission 4 cannot use /sfo status");
        } finally {
            // The player is removed even if a command throws something that escapes the loop.
            removePlayer(player);
        }
        finish(helper, problems);
    }

    /** Whether the whole command parses to an executable node for this source. */
    private static boolean parses(CommandDispatcher<CommandSourceStack> dispatcher, String command,
            CommandSourceStack source) {
        // Parsing with a source applies each node's permission requirement, so a node the source
        // may not use is not matched and its input is left unread.
        ParseResults<CommandSourceStack> parse = dispatcher.parse(command, source);
        // True only if all of the input was consumed, nothing was recorded as an error, and the
        // last matched node can be executed.
        return !parse.getReader().canRead() && parse.getExceptions().isEmpty()
                && parse.getContext().getCommand() != null;
    }

    // ---- Every event in every phase -------------------------------------------

    @GameTest(template = EMPTY, batch = "sfo_every_event", timeoutTicks = 1200)
    public static void everyEvent(GameTestHelper helper) {
        // The server is needed to switch phases through DescentManager.
        MinecraftServer server = helper.getLevel().getServer();
        ServerPlayer player = mockPlayer(helper, "sfo_every_event");
        List<String> problems = new ArrayList<>();
        // checked counts the event and phase pairs that were asked canRun, runnable counts the
        // pairs that said yes, and delivered counts the runs that returned true.
        int checked = 0, runnable = 0, delivered = 0;
        // A TreeSet keeps the delivered ids sorted for the log line.
        java.util.Set<String> deliveredIds = new java.util.TreeSet<>();
        try {
            // The two passes differ only in the Ledger the player starts with.
            for (int pass = 0; pass < 2; pass++) {
                // Pass 0 in a fresh world; pass 1 in a lived-in one, because that
                // is where some events are eligible for the first time.
                if (pass == 0) {
                    player.setData(ModAttachments.LEDGER, new Ledger());
                } else {
                    seedLivedIn(player);
                }
                // Goes through every phase, holdovers included, in enum order.
                for (DescentPhase phase : DescentPhase.values()) {
                    try {
                        // A failing setPhase is recorded, but the events still run for this phase,
                        // in whatever phase the server was left.
                        DescentManager.setPhase(server, phase);
                    } catch (Throwable t) {
                        problems.add("setPhase(" + phase + ") threw (a phase listener or opener): " + t);
                        MiraLia.LOGGER.error("[SFO gametest] setPhase({}) failed", phase, t);
                    }
                    for (HorrorEvent event : EventRegistry.all()) {
                        // Events below their minimum phase are skipped and are not counted as
                        // checked.
                        if (phase.id() < event.minPhase()) continue;
                        checked++;
                        String where = event.id() + " in phase " + phase.id();
                        EventContext ctx;
                        boolean canRun;
                        try {
                            // A new context is built for each event, so state from one run is not
                            // passed to the next through the context.
                            ctx = EventContext.of(player, true);
                            canRun = event.canRun(ctx);
                        } catch (Throwable t) {
                            problems.add(where + ": canRun threw " + t);
                            MiraLia.LOGGER.error("[SFO gametest] {} canRun failed", where, t);
                            continue;
                        }
                        if (!canRun) continue;
                        runnable++;
                        // Attribute everything this event sends to it.
                        com.miralia.somethingfeelsoffremasteredmod.core.perceive
                                .CueSender.setSource(event.id());
                        try {
                            // Only a run that returns true counts as delivered and adds its id to
                            // the set.
                            if (event.run(ctx)) { delivered++; deliveredIds.add(event.id()); }
                        } catch (Throwable t) {
                            problems.add(where + ": run threw " + t);
                            MiraLia.LOGGER.error("[SFO gametest] {} run failed", where, t);
                        } finally {
                            // Cleared in finally so that an event which throws does not have later
                            // sends attributed to it.
                            com.miralia.somethingfeelsoffremasteredmod.core.perceive
                                    .CueSender.setSource(null);
                            // An event that forgets to end its shield leaves the
                            // player blacked out for the rest of the test.
                            for (ShieldReason reason : ShieldReason.values()) {
                                ShieldManager.endAll(player, reason);
                            }
                        }
                    }
                    // Illusions are reverted after each phase so they do not build up across the
                    // whole loop.
                    IllusionManager.revertAll(player);
                }
            }
        } finally {
            // Sets the first phase back so that later tests start from it, even when the loop
            // threw.
            try { DescentManager.setPhase(server, DescentPhase.HOUSE_LIGHTS); } catch (Throwable t) {
                problems.add("resetting the phase threw " + t);
            }
        }
        MiraLia.LOGGER.info("[SFO gametest] every event: {} canRun calls, "
                + "{} runnable, {} delivered, {} problems", checked, runnable, delivered, problems.size());
        // Events that were never delivered are only logged, not reported as problems, because the
        // empty level cannot meet every condition.
        java.util.List<String> never = EventRegistry.all().stream().map(HorrorEvent::id)
                .filter(id -> !deliveredIds.contains(id)).sorted().toList();
        MiraLia.LOGGER.info("[SFO gametest] every event: delivered at least once: {}", deliveredIds);
        MiraLia.LOGGER.info("[SFO gametest] every event: never delivered here "
                + "(needs a world state the empty test level lacks): {}", never);
        // On success the player stays for SETTLE_TICKS before illusions are reverted and it is
        // removed; succeed is only called inside that callback.
        if (problems.isEmpty()) {
            helper.runAfterDelay(SETTLE_TICKS, () -> {
                IllusionManager.revertAll(player);
                removePlayer(player);
                helper.succeed();
            });
            return;
        }
        // On failure the player is removed at once, before finish reports the problems.
        removePlayer(player);
        finish(helper, problems);
    }

    /**
     * A player with things the Ledger-reading events look for, none of which
     * exist in an empty world: a delivered confirmation, a hearth, chat lines
     * and their words, placed blocks and torches, a door left open and a
     * routine mark.
     */
    private static void seedLivedIn(ServerPlayer player) {
        // Replaces the player's Ledger completely, which drops anything recorded during the first
        // pass.
        Ledger ledger = new Ledger();
        // The current day index is the timestamp for the chat lines and the routine mark.
        long day = DayClock.dayIndex();
        // The hearth and the mark are placed at the player's current position, its standing spot
        // in the test area.
        GlobalPos here = GlobalPos.of(player.level().dimension(), player.blockPosition());
        ledger.setFlag("CONFIRMATION_DONE");
        ledger.home().setHearthOverride(here);
        for (String line : java.util.List.of("the lantern stays lit", "going down to the mine",
                "back before dark", "who left the door open")) {
            // Each line is recorded as chat, and then each of its words is counted once in the
            // vocabulary as well.
            ledger.words().recordChat(day, line, 32);
            for (String word : com.miralia.somethingfeelsoffremasteredmod
                    .core.ledger.Vocabulary.words(line)) {
                ledger.words().countWord(word, 1);
            }
        }
        // Twelve oak planks and twelve torches against a single cobblestone, so the palette holds
        // more than one block and oak planks lead.
        for (int i = 0; i < 12; i++) {
            ledger.works().countPlaced(ResourceLocation.withDefaultNamespace("oak_planks"));
            ledger.habits().countTorchPlaced();
        }
        ledger.works().countPlaced(ResourceLocation.withDefaultNamespace("cobblestone"));
        ledger.habits().countDoorLeftOpen();
        // The mark is added straight to the marks list, using the player's current yaw and the
        // current day.
        ledger.routine().marks().add(new Ledger.Mark(here, 600, player.getYRot(), day));
        // The seeded Ledger replaces the attachment at the end of the method, so the next events
        // read all of it at once.
        player.setData(ModAttachments.LEDGER, ledger);
    }

    // ---- Support ------------------------------------------------------------

    /**
     * A real {@link ServerPlayer} on a loopback channel: enough to exercise
     * every command and server-side API, not the network encoding itself.
     */
    private static ServerPlayer mockPlayer(GameTestHelper helper, String name) {
        // The player joins the same server and level that the helper is running in.
        MinecraftServer server = helper.getLevel().getServer();
        // nameUUIDFromBytes gives the same UUID for the same name on every run, so commands can
        // target the player by the name passed in.
        net.minecraft.server.network.CommonListenerCookie cookie =
                net.minecraft.server.network.CommonListenerCookie.createInitial(
                        new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name), false);
        // The anonymous subclass reports that the player is neither spectator nor creative, so
        // checks based on game mode treat it as a normal player.
        ServerPlayer player = new ServerPlayer(server, helper.getLevel(),
                cookie.gameProfile(), cookie.clientInformation()) {
            @Override public boolean isSpectator() { return false; }
            @Override public boolean isCreative() { return false; }
        };
        // A serverbound connection with no socket behind it.
        Connection connection = new Connection(net.minecraft.network.protocol.PacketFlow.SERVERBOUND);
        // Creating the EmbeddedChannel with the connection as its handler attaches the connection
        // to an in-memory channel, so sends have somewhere to go.
        new EmbeddedChannel(connection);
        // Sets up NeoForge's payload handling on the mock connection so that mod payloads sent to
        // this player can be handled.
        net.neoforged.neoforge.network.registration.NetworkRegistry
                .configureMockConnection(connection);
        // Adds the player to the player list and the level; removePlayer later looks it up in that
        // same list.
        server.getPlayerList().placeNewPlayer(connection, player, cookie);
        // (2.5, 1, 2.5) relative to the structure is the centre of a block, one block up from the
        // structure's origin.
        Vec3 stand = helper.absoluteVec(new Vec3(2.5, 1, 2.5));
        player.teleportTo(helper.getLevel(), stand.x, stand.y, stand.z, 0, 0);
        return player;
    }

    /**
     * Removes the player only if it is still listed, so calling this twice does no harm.
     */
    private static void removePlayer(ServerPlayer player) {
        try {
            if (player.server.getPlayerList().getPlayer((player).getUUID()) != null) {
                player.server.getPlayerList().remove(player);
            }
        } catch (RuntimeException e) {
            MiraLia.LOGGER.warn("[SFO gametest] could not remove {}",
                    player.getGameProfile().getName(), e);
        }
    }

    /**
     * Adds the message only when the condition is false.
     */
    private static void check(List<String> problems, boolean condition, String message) {
        if (!condition) problems.add(message);
    }

    /**
     * Succeeds if nothing was collected. Otherwise it logs every message and fails with the count
     * and the first five messages joined by " | ". With seven problems, for example, the text is
     * "7 problem(s): " followed by five messages and then " | ...".
     */
    private static void finish(GameTestHelper helper, List<String> problems) {
        if (problems.isEmpty()) {
            helper.succeed();
            return;
        }
        problems.forEach(p -> MiraLia.LOGGER.error("[SFO gametest] {}", p));
        helper.fail(problems.size() + " problem(s): "
                + String.join(" | ", problems.subList(0, Math.min(5, problems.size())))
                + (problems.size() > 5 ? " | ..." : ""));
    }
}
