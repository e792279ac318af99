/*
 * Turns NeoForge server events into entries on each player's Ledger attachment, fetched fresh with
 * getData on every event, and forwards some of them to sibling trackers such as the next-action
 * predictor, the sampler and the sign watcher. Most handlers first pass the actor through
 * serverPlayer, return early on canceled events, then write counts, first-time keystones and
 * smoothed habit samples. Three static maps and counters hold per-server scratch state: the last
 * underground break tick per player, the first-container-after-login latch and a global chat
 * counter. Login arms the latch and schedules a familiarity recompute, logout drops per-player
 * scratch data, and server stop clears all of it.
 */
package com.miralia.somethingfeelsoffremasteredmod.core.ledger;

import com.miralia.somethingfeelsoffremasteredmod.config.ServerConfig;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DayClock;
import com.miralia.somethingfeelsoffremasteredmod.core.director.DirectorHooks;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.ServerScheduler;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModDimensions;
import com.miralia.somethingfeelsoffremasteredmod.world.props.PropTracker;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.CocoaBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.TorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.living.AnimalTameEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.player.AnvilRepairEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * <b>The Ledger's event collector.</b>
 *
 * <p>Records the player's own observations from server events: placed and broken blocks,
 * mining intervals, harvests, chat, doors, containers, names, pets, eating, jumps, kills
 * and deaths. Canceled events are not recorded, and entry points going through
 * {@code serverPlayer} skip spectators and the Wings dimension.</p>
 */
@EventBusSubscriber(modid = "miralia")
public final class LedgerRecorder {

    /**
     * Only static handlers and helpers live here, so the class is never instantiated.
     */
    private LedgerRecorder() {
    }

    /** Bootstraps the Ledger's observers. */
    public static void bootstrap() {
        // Starts each collaborating observer in a fixed order; this method only delegates and
        // keeps no state of its own.
        DeathTrackBuffer.bootstrap();
        GhostTrackRecorder.bootstrap();
        LedgerSampler.bootstrap();
        Familiarity.bootstrap();
        RoutineModel.bootstrap();
        SleepTracker.bootstrap();
        Predictions.bootstrap();
        NextActionPredictor.bootstrap();
        HearthSnapshots.bootstrap();
    }

    /** The Wings safeguard plus spectators &mdash; the Ledger records the true world only. */
    private static Optional<ServerPlayer> serverPlayer(Object entity) {
        // Spectators and anyone in the Wings dimension yield empty, so every handler that calls
        // this silently ignores them; any non-ServerPlayer object, including null, also yields
        // empty.
        if (entity instanceof ServerPlayer sp && !sp.isSpectator() && !ModDimensions.isWings(sp.level())) {
            return Optional.of(sp);
        }
        return Optional.empty();
    }

    // ---- world edits -------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        // LOWEST priority lets every other listener cancel the placement first, so only placements
        // that actually happen get counted.
        if (event.isCanceled()) return;
        Optional<ServerPlayer> sp = serverPlayer(event.getEntity());
        // Placements in a non-server level are dropped because GlobalPos and PlacedBlocks need a
        // ServerLevel.
        if (sp.isEmpty() || !(event.getLevel() instanceof ServerLevel level)) return;
        ServerPlayer player = sp.get();
        // The Ledger is read from the player attachment each time rather than cached, so writes go
        // straight to the persisted per-player data.
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        BlockState state = event.getPlacedBlock();
        BlockPos pos = event.getPos();
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());

        ledger.works().countPlaced(id);                                          // works ledger
        ledger.firsts().recordFirstPlaced(new Ledger.FirstBlock(                  // keystone (only the Ledger
                id, GlobalPos.of(level.dimension(), pos.immutable()), DayClock.dayIndex()));   // keeps the first)
        // A multi-block placement reports each replaced position, and marking all of them lets a
        // later break of any part be cleared in PlacedBlocks.
        if (event instanceof BlockEvent.EntityMultiPlaceEvent multi) {           // mark every placed part
            for (BlockSnapshot snapshot : multi.getReplacedBlockSnapshots()) {
                PlacedBlocks.mark(level, snapshot.getPos());
            }
        } else {
            PlacedBlocks.mark(level, pos);
        }

        Block block = state.getBlock();
        if (block instanceof TorchBlock) {
            ledger.habits().countTorchPlaced();
        }
        // A freshly placed sign is handed to SignWatch, the same path as right-clicking an
        // existing sign.
        if (block instanceof SignBlock) {
            SignWatch.watch(player, pos);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onBreak(BlockEvent.BreakEvent event) {
        // Runs at LOW rather than LOWEST, yet a cancel from any earlier listener still stops
        // recording.
        if (event.isCanceled()) return;
        Optional<ServerPlayer> sp = serverPlayer(event.getPlayer());
        if (sp.isEmpty() || !(event.getLevel() instanceof ServerLevel level)) return;
        ServerPlayer player = sp.get();
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        BlockPos pos = event.getPos();
        BlockState state = event.getState();
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        long day = DayClock.dayIndex();
        GlobalPos where = GlobalPos.of(level.dimension(), pos.immutable());
        // The prop test is taken before the position is cleared, and the clear runs before the
        // early return, so a broken prop still leaves no stale placed mark behind.
        boolean prop = PropTracker.isProp(level, pos);

        PlacedBlocks.clear(level, pos);          // gone either way
        if (prop) return;                        // breaking a prop never enters the Ledger

        // Only breaks that pass the prop filter reach the first-broken keystone and the predictor.
        ledger.firsts().recordFirstBroken(new Ledger.FirstBlock(id, where, day));
        NextActionPredictor.onBreak(player, id);

        ItemStack tool = player.getMainHandItem();
        if (!tool.isEmpty() && tool.isDamageableItem()) {
            ledger.habits().countToolUse(BuiltInRegistries.ITEM.getKey(tool.getItem()));
        }

        // Digs, ores and mining intervals are recorded only for natural underground blocks, while
        // harvests below are checked regardless of depth.
        if (isUnderground(level, pos, state)) {
            ledger.works().recordDug(level.dimension(), pos);
            if (state.is(Tags.Blocks.ORES)) {
                ledger.works().recordOre(new Ledger.OreRecord(where, id, day));
            }
            // The map is updated on every underground break even when the gap is rejected, so a
            // long pause resets the baseline instead of poisoning the average.
            long now = player.server.getTickCount();   // interval between consecutive digs,
            Long last = LAST_BREAK.put(player.getUUID(), now);   // measured between own block
            if (last != null) {                                  // breaks underground only
                // Example: breaks at server ticks 1000 and 1020 give a gap of 20, inside the 3 to
                // 200 window, so it is sampled with factor 0.15; a gap of 2 or 250 is skipped.
                long gap = now - last;
                if (gap >= MINING_MIN_GAP && gap <= MINING_MAX_GAP) {
                    ledger.habits().sampleMiningInterval(gap, MINING_ALPHA);
                }
            }
        }
        // Ripe-crop breaks are counted under the block's own dimension and position.
        if (isHarvest(state)) {
            ledger.habits().countHarvest(level.dimension(), pos);
        }
    }

    /** Natural ground with the surface column more than two blocks above it: a dig, not a surface rock. */
    public static boolean isUnderground(Level level, BlockPos pos, BlockState state) {
        // Natural means vanilla base stone of either dimension, ores, dirt, gravel, tuff or
        // calcite; placed building blocks like planks never qualify.
        boolean natural = state.is(BlockTags.BASE_STONE_OVERWORLD)
                || state.is(BlockTags.BASE_STONE_NETHER)
                || state.is(Tags.Blocks.ORES)
                || state.is(BlockTags.DIRT)
                || state.is(Blocks.GRAVEL)
                || state.is(Blocks.TUFF)
                || state.is(Blocks.CALCITE);
        // The heightmap gives the first free Y above the top motion-blocking non-leaf block; at Y
        // 60 a height of 63 returns true, while 62 returns false, so shallow surface blocks are
        // excluded.
        return natural && level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.getX(), pos.getZ())
                > pos.getY() + 2;
    }

    /** Smoothing factor for the average interval between underground breaks. */
    private static final float MINING_ALPHA = 0.15f;
    /** Gaps below this are not sampled. */
    private static final long MINING_MIN_GAP = 3L;
    /** Gaps above this are not sampled. */
    private static final long MINING_MAX_GAP = 200L;

    /** Per-player tick of the last own underground break, for the interval sample. */
    private static final Map<UUID, Long> LAST_BREAK = new HashMap<>();

    /**
     * Crops use their own max-age test, while nether wart needs age 3 and cocoa age 2, the highest
     * values of those properties.
     */
    private static boolean isHarvest(BlockState state) {   // only ripe crops count
        Block block = state.getBlock();
        if (block instanceof CropBlock crop) {
            return crop.isMaxAge(state);
        }
        if (block instanceof NetherWartBlock) {
            return state.getValue(NetherWartBlock.AGE) >= 3;
        }
        if (block instanceof CocoaBlock) {
            return state.getValue(CocoaBlock.AGE) >= 2;
        }
        // Melon, pumpkin and sugar cane have no age, so breaking any of them counts as a harvest.
        return state.is(Blocks.MELON)
                || state.is(Blocks.PUMPKIN)
                || state.is(Blocks.SUGAR_CANE);
    }

    // ---- chat: vocabulary and quotes ---------------------------------------

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onChat(ServerChatEvent event) {
        // Chat recording is switched off entirely by server config; then neither the Ledger nor
        // the overheard counter is touched.
        if (event.isCanceled() || !ServerConfig.ledgerRecordChat()) return;
        ServerPlayer player = event.getPlayer();
        String text = event.getRawText();
        // Blank lines are dropped before the counter, so they never shift which lines get
        // overheard.
        if (text == null || text.isBlank()) return;
        long day = DayClock.dayIndex();
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        // The configured line count is passed in so the chat history can be trimmed to that size.
        ledger.words().recordChat(day, text, ServerConfig.ledgerChatLines());
        Vocabulary.feed(ledger, text, Vocabulary.WEIGHT_CHAT);

        // Overheard quotes: only every third chat line is passed on to the other players.
        if (chatCounter++ % 3 != 0) return;
        // The counter is shared by all players and advances only for lines that pass the checks
        // above; values 0, 3, 6 reach the listeners, while 1, 2, 4, 5 do not, whoever spoke them.
        for (ServerPlayer other : player.server.getPlayerList().getPlayers()) {
            if (other == player) continue;
            other.getData(ModAttachments.LEDGER).words().recordHeard(
                    player.getUUID(), player.getGameProfile().getName(), day, text);
        }
    }

    /** Counts chat lines for the overheard-quote sampling. */
    private static int chatCounter;

    // ---- interactions: doors, containers, signs ----------------------------

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Right-click fires once per hand, so limiting to the main hand keeps one click from being
        // recorded twice.
        if (event.isCanceled() || event.getHand() != InteractionHand.MAIN_HAND) return;
        Optional<ServerPlayer> sp = serverPlayer(event.getEntity());
        if (sp.isEmpty() || !(event.getLevel() instanceof ServerLevel level)) return;
        ServerPlayer player = sp.get();
        BlockPos pos = event.getPos();
        BlockState state = level.getBlockState(pos);
        Block block = state.getBlock();

        // Doors that cannot be opened by hand, like iron doors, and sneaking clicks that do not
        // toggle the door are ignored.
        if (block instanceof DoorBlock door && door.type().canOpenByHand() && !player.isSecondaryUseActive()) {
            // The upper half is mapped to the block below so both halves of one door share a
            // single key in the tallies.
            BlockPos lower = state.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER ? pos.below() : pos.immutable();
            if (!state.getValue(DoorBlock.OPEN)) {         // only opening is recorded
                openedDoor(player, level, lower);
            }
        } else if (block instanceof ChestBlock || block instanceof BarrelBlock) {
            // Only chests and barrels are tracked; signs go to SignWatch and other containers are
            // not recorded.
            if (!PropTracker.isProp(level, pos)) {   // props are skipped
                openedContainer(player, level, pos, block);
            }
        } else if (block instanceof SignBlock) {
            SignWatch.watch(player, pos);
        }
    }

    /** Records a door open: front-door tally, sampler watch, prediction. */
    private static void openedDoor(ServerPlayer player, ServerLevel level, BlockPos lower) {
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        GlobalPos where = GlobalPos.of(level.dimension(), lower);
        Optional<GlobalPos> hearth = DirectorHooks.hearth(player);
        // A door only counts toward the front door when the player has a hearth and the door lies
        // in its area, with the same-dimension flag passed so other dimensions can be rejected.
        if (hearth.isPresent()
                && DirectorHooks.isInHearthArea(hearth.get(),
                        hearth.get().dimension() == level.dimension(), lower)) {     // inside the hearth area
            ledger.home().countDoorOpen(where);
            // The front door is re-derived after every in-area open, so it can move to another
            // door once that one overtakes in opens.
            ledger.home().mostOpenedDoor().ifPresent(              // the most opened door there
                    d -> ledger.home().setFrontDoor(d.pos()));     // is the front door
        }
        // The sampler and predictor are told about every opened door, in or out of the hearth
        // area.
        LedgerSampler.watchDoor(player, lower);
        NextActionPredictor.onAction(player, NextActionPredictor.Word.DOOR, lower);
    }

    /** Records a container opening: first-after-login keystone, habit tally, prediction. */
    private static void openedContainer(ServerPlayer player, ServerLevel level, BlockPos pos, Block block) {
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        GlobalPos where = GlobalPos.of(level.dimension(), pos.immutable());
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);

        // Set.remove returns true only while the latch from login is still present, so exactly one
        // container per session fires the keystone and prediction.
        if (FIRST_CONTAINER_PENDING.remove(player.getUUID())) {
            Predictions.onFirstContainer(player, where);
            ledger.habits().countFirstContainerAfterLogin(where, id);   // keystone (first only)
        }
        // Every opening, including the first, also feeds the general container tally.
        ledger.habits().countContainerOpen(where, id);
        NextActionPredictor.onAction(player, NextActionPredictor.Word.CHEST, pos);
    }

    /** Tells the predictor that a container was closed. */
    @SubscribeEvent
    public static void onContainerClose(PlayerContainerEvent.Close event) {
        // Non-server players are ignored, and this handler does not pass through serverPlayer, so
        // spectators and the Wings dimension are not filtered here.
        if (event.getEntity() instanceof ServerPlayer player) {
            NextActionPredictor.onContainerClosed(player);
        }
    }

    /** Per-player latch: the first container after login is a keystone, later ones are habit data. */
    private static final Set<UUID> FIRST_CONTAINER_PENDING = new HashSet<>();

    // ---- names, pets -------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (event.isCanceled()) return;
        Optional<ServerPlayer> sp = serverPlayer(event.getEntity());
        ItemStack stack = event.getItemStack();
        // Only a name tag that carries a custom name, used on a living entity, is followed up;
        // other interactions return at once.
        if (sp.isEmpty() || !stack.is(Items.NAME_TAG) || !stack.has(DataComponents.CUSTOM_NAME)
                || !(event.getTarget() instanceof LivingEntity target)) {
            return;
        }
        ServerPlayer player = sp.get();
        // The name is not on the entity yet while this event runs: check one tick later.
        UUID playerId = player.getUUID();
        net.minecraft.server.MinecraftServer server = player.server;
        // The player is looked up again by UUID after the tick, because the one captured here may
        // have logged out in between.
        ServerScheduler.later(1, () -> {
            ServerPlayer online = server.getPlayerList().getPlayer(playerId);
            // A target that died or whose name did not stick by the next tick is not recorded.
            if (online == null || !target.isAlive() || !target.hasCustomName()) return;
            named(online, target);
        });
    }

    /** Records a freshly given name: pet cards for one's own charges, first-name keystone otherwise. */
    private static void named(ServerPlayer player, LivingEntity target) {
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        long day = DayClock.dayIndex();
        Component custom = target.getCustomName();
        // A null name means nothing was left to record.
        if (custom == null) return;                    // cleared before we looked
        String name = custom.getString().trim();
        // Naming one's own charge updates its pet card; blank names still reach it, while the
        // first-name keystone needs a non-empty name.
        if (LedgerSampler.isOwnedBy(target, player)) {
            LedgerSampler.recordPet(player, ledger, target, day);
        } else if (!name.isEmpty()) {
            ledger.firsts().recordFirstName(
                    new Ledger.FirstName(Ledger.clip(name, 64),
                            BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()),
                            GlobalPos.of(target.level().dimension(), target.blockPosition()), day));
            Vocabulary.feed(ledger, name, Vocabulary.WEIGHT_NAME);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onTame(AnimalTameEvent event) {
        // Only server-side player tamers are handled, and the tame is not passed through
        // serverPlayer.
        if (event.isCanceled() || !(event.getTamer() instanceof ServerPlayer player)) return;
        LivingEntity animal = event.getAnimal();
        UUID playerId = player.getUUID();
        net.minecraft.server.MinecraftServer server = player.server;
        // A pet card is made only if the tamed animal already has a custom name and the tamer owns
        // it a tick later, so unnamed tames are not recorded here.
        ServerScheduler.later(1, () -> {   // checked one tick later, like naming
            ServerPlayer online = server.getPlayerList().getPlayer(playerId);
            if (online != null && animal.isAlive() && animal.hasCustomName()
                    && LedgerSampler.isOwnedBy(animal, online)) {
                LedgerSampler.recordPet(online, online.getData(ModAttachments.LEDGER), animal,
                        DayClock.dayIndex());
            }
        });
    }

    @SubscribeEvent
    public static void onAnvil(AnvilRepairEvent event) {
        // Any item that comes out of an anvil with a custom name.
        Optional<ServerPlayer> sp = serverPlayer(event.getEntity());
        ItemStack output = event.getOutput();
        // The output's own custom-name component is read, so renames of any item are recorded,
        // clipped to 64 characters.
        Component custom = output.get(DataComponents.CUSTOM_NAME);
        if (sp.isEmpty() || custom == null) return;
        String name = custom.getString().trim();
        if (name.isEmpty()) return;
        Ledger ledger = sp.get().getData(ModAttachments.LEDGER);
        // The anvil name goes to the works ledger and, like entity names, feeds the vocabulary
        // with the name weight.
        ledger.works().recordAnvilName(new Ledger.AnvilName(
                Ledger.clip(name, 64),
                BuiltInRegistries.ITEM.getKey(output.getItem()),
                DayClock.dayIndex()));
        Vocabulary.feed(ledger, name, Vocabulary.WEIGHT_NAME);
    }

    // ---- eating, jumping, deaths -------------------------------------------

    @SubscribeEvent
    public static void onUseItemStart(LivingEntityUseItemEvent.Start event) {
        Optional<ServerPlayer> sp = serverPlayer(event.getEntity());
        // The cancel check comes after the player filter, and non-food items are ignored.
        if (sp.isEmpty() || event.isCanceled() || !event.getItem().has(DataComponents.FOOD)) {
            return;   // only items with a food component
        }
        ServerPlayer player = sp.get();
        // The food level at the moment eating starts is blended into the running average; eating
        // at level 14 contributes 14 with factor 0.2.
        player.getData(ModAttachments.LEDGER).habits().sampleEat(
                player.getFoodData().getFoodLevel(), EAT_ALPHA);
        NextActionPredictor.onAction(player, NextActionPredictor.Word.EAT, null);
    }

    /** Smoothing factor for the average food level at which the player starts eating. */
    private static final float EAT_ALPHA = 0.2f;

    @SubscribeEvent
    public static void onJump(LivingEvent.LivingJumpEvent event) {
        // Each jump is counted at the player's block position and dimension, then reported to the
        // predictor.
        Optional<ServerPlayer> sp = serverPlayer(event.getEntity());
        if (sp.isEmpty()) return;
        ServerPlayer player = sp.get();
        player.getData(ModAttachments.LEDGER).habits().countJump(
                player.level().dimension(), player.blockPosition());
        NextActionPredictor.onAction(player, NextActionPredictor.Word.JUMP, null);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        // LOWEST priority means a death canceled by any other listener is never recorded.
        if (event.isCanceled()) return;
        LivingEntity entity = event.getEntity();
        // Deaths in client-side levels are skipped so the server records each death once.
        if (entity.level().isClientSide()) return;

        DamageSource source = event.getSource();
        // Player deaths return after recordDeath, so the kill tally below only ever counts
        // non-player victims.
        if (entity instanceof ServerPlayer player) {
            recordDeath(player, source);
            return;
        }
        MinecraftServer server = entity.getServer();
        // A pet death is recorded only when the owner is online, and only if their Ledger already
        // has a card for that entity's UUID.
        if (server != null && entity instanceof OwnableEntity ownable && ownable.getOwnerUUID() != null) {
            ServerPlayer owner = server.getPlayerList().getPlayer(ownable.getOwnerUUID());
            if (owner != null) {
                owner.getData(ModAttachments.LEDGER).pet(entity.getUUID()).ifPresent(pet ->
                        pet.markDead(GlobalPos.of(entity.level().dimension(), entity.blockPosition()),
                                DayClock.dayIndex()));
            }
        }
        // The killer goes through serverPlayer, so kills by spectators or players in the Wings
        // dimension are not counted.
        Optional<ServerPlayer> killer = serverPlayer(source.getEntity());
        if (killer.isPresent()) {                     // one's own kills
            Ledger ledger = killer.get().getData(ModAttachments.LEDGER);
            // Kills are split by whether the victim is a hostile Enemy, and a damageable main-hand
            // item counts as a tool use, like in block breaking.
            ledger.habits().countKill(entity instanceof Enemy);
            ItemStack weapon = killer.get().getMainHandItem();
            if (!weapon.isEmpty() && weapon.isDamageableItem()) {
                ledger.habits().countToolUse(BuiltInRegistries.ITEM.getKey(weapon.getItem()));
            }
        }
    }

    /** Writes the death card, tallies, the death keystone and the death track. */
    private static void recordDeath(ServerPlayer player, DamageSource source) {
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        long day = DayClock.dayIndex();
        GlobalPos where = GlobalPos.of(player.level().dimension(), player.blockPosition());
        // The key is built from the damage message id, so a fall death with id "fall" becomes
        // "death.attack.fall".
        String messageKey = "death.attack." + source.getMsgId();
        Entity killer = source.getEntity();
        // The cause prefers the killing entity's type id, such as "minecraft:zombie", then the
        // damage type key, then the bare message id when the type has no key.
        String cause = killer != null
                ? BuiltInRegistries.ENTITY_TYPE.getKey(killer.getType()).toString()
                : source.typeHolder().unwrapKey()
                        .map(k -> k.location().toString())
                        .orElse(source.getMsgId());
        ResourceLocation held = BuiltInRegistries.ITEM.getKey(player.getMainHandItem().getItem());
        String lastChat = ledger.words().lastChat().map(Ledger.ChatLine::text).orElse("");
        // The track snapshot must be taken before the clear below, or the ending would store an
        // empty trail.
        DeathTrackBuffer.Snapshot track = DeathTrackBuffer.snapshot(player);   // this run's walked trail
        ledger.addEnding(new Ledger.Ending(where, messageKey, cause, day, held, lastChat,
                track.originX(), track.originY(), track.originZ(), track.points()));
        ledger.habits().countDeath(cause);
        ledger.firsts().recordFirstDeath(new Ledger.FirstDeath(where, messageKey, day));  // keystone
        ledger.bumpTally("died");
        // Player deaths bypass serverPlayer, so Wings deaths still write the ending, and only the
        // hearth snapshot is skipped for them.
        DeathTrackBuffer.clear(player.getUUID());   // the old run was spent on the ending
        if (!ModDimensions.isWings(player.level())) {
            HearthSnapshots.onDeath(player, where);
        }
    }

    // ---- login, logout, respawn --------------------------------------------

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        // The spawn biome is set only once, from the first login position, and later logins leave
        // it unchanged.
        if (ledger.firsts().spawnBiome().isEmpty()) {
            player.serverLevel().getBiome(player.blockPosition()).unwrapKey()
                    .ifPresent(key -> ledger.firsts().recordSpawnBiome(key.location()));
        }
        // Keep the skin texture property; a missing signature is stored as an empty string.
        com.mojang.authlib.properties.Property textures = player.getGameProfile().getProperties()
                .get("textures").stream().findFirst().orElse(null);
        // The skin flag is overwritten on every login, so it always holds the latest texture
        // property; the two zero longs are placeholders in the flag record.
        if (textures != null) {
            String signature = textures.signature() == null ? "" : textures.signature();
            ledger.setFlag("SKIN_PROFILE",
                    new Ledger.Flag(0L, 0L, textures.value(), signature));
        }
        // Arms the latch that openedContainer consumes on the player's next chest or barrel.
        FIRST_CONTAINER_PENDING.add(player.getUUID());   // the next container opened is the keystone
        RoutineModel.refresh(player);

        // Recompute familiarity two seconds after the join.
        UUID uuid = player.getUUID();
        net.minecraft.server.MinecraftServer server = player.server;
        // The delay is 40 ticks, two seconds at the normal 20 ticks per second, and the player is
        // re-fetched in case they left.
        ServerScheduler.later(40, () -> {
            ServerPlayer online = server.getPlayerList().getPlayer(uuid);
            if (online != null) {
                Familiarity.recompute(online);
            }
        });
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Per-player scratch state in each collaborator and in this class is dropped, while the
        // persisted Ledger stays with the player.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        UUID uuid = player.getUUID();
        // The ghost track is finished before the death buffer is cleared.
        GhostTrackRecorder.finish(player);
        DeathTrackBuffer.clear(uuid);
        LedgerSampler.forget(uuid);
        NextActionPredictor.forget(uuid);
        PlaceNamer.forget(uuid);
        RoutineModel.forget(uuid);
        LAST_BREAK.remove(uuid);
        FIRST_CONTAINER_PENDING.remove(uuid);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Respawn clears the death trail so the next ending only holds the path walked after this
        // point.
        DeathTrackBuffer.clear(event.getEntity().getUUID());   // a fresh run begins here
    }

    // ---- stopping: drop leftover hook data -------------------------------

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Reset all static per-server state.
        LAST_BREAK.clear();
        // Static maps and the chat counter outlive a server stop in the same JVM, so each is reset
        // here along with every collaborator's per-player store.
        FIRST_CONTAINER_PENDING.clear();
        chatCounter = 0;
        DeathTrackBuffer.clearAll();
        GhostTrackRecorder.clearAll();
        LedgerSampler.clearAll();
        NextActionPredictor.clearAll();
        PlaceNamer.clearAll();
        RoutineModel.clearAll();
        SignWatch.clearAll();
    }
}
