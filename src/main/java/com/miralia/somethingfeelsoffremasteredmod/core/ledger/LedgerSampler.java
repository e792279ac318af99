package com.miralia.somethingfeelsoffremasteredmod.core.ledger;

import com.miralia.somethingfeelsoffremasteredmod.core.descent.ActivityTracker;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DayClock;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentManager;
import com.miralia.somethingfeelsoffremasteredmod.core.director.DirectorHooks;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.ServerScheduler;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModDimensions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;

/**
 * The passive reader: every {@link #PERIOD} ticks, for every player, learns
 * from what the player is already doing — routine, homecomings, doors left
 * open, signed books and named pets are read from the live world into the
 * ledger.
 *
 * <p>Spectators and players in the Wings dimension are skipped. Books and pets
 * are cheaper to skip and run on their own beats.
 */
public final class LedgerSampler {
    /**
     * 100 ticks is 5 seconds at 20 ticks per second. The book and pet beats below count in
     * samples, so they scale with this value.
     */
    public static final int PERIOD = 100; // ticks — 5 seconds

    /**
     * Every 6th counted sample, about 30 s. It coincides with the pet beat every 30th sample.
     */
    private static final int BOOK_EVERY = 6;   // 30s
    private static final int PET_EVERY = 5;    // 25s
    private static final int MARK_SECONDS = 5; // credited to a spot the player stood still on between samples
    /**
     * Squared, for comparison with distSqr: 64 blocks.
     */
    private static final double AWAY_DISTANCE_SQR = 64 * 64.0;
    /**
     * 6000 ticks.
     */
    private static final long AWAY_TICKS = 300 * 20; // five minutes away before a return counts as homecoming
    /**
     * Squared, for comparison with distSqr: 12 blocks.
     */
    private static final double DOOR_LEFT_SQR = 12 * 12.0;
    private static final long DOOR_FORGET_TICKS = 300 * 20;
    /**
     * When full, the oldest entry (index 0) is dropped to make room.
     */
    private static final int MAX_WATCHED_DOORS = 8;

    private LedgerSampler() {}

    private record OpenedDoor(GlobalPos pos, long tick) {}

    private static final class State {
        BlockPos lastPos;
        long lastSampleTick;
        int samples;
        /**
         * -1 means the player is not currently away from the hearth.
         */
        long awaySince = -1;
        final List<OpenedDoor> doors = new ArrayList<>();
    }

    /**
     * Entries are only removed through forget or clearAll.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    public static void bootstrap() {
        ServerScheduler.perPlayer(PERIOD, "ledger.sampler", LedgerSampler::sample);
    }

    /** A door the player opened; still open once the player has walked away, it was left open. */
    public static void watchDoor(ServerPlayer player, BlockPos lowerHalf) {
        State state = STATES.computeIfAbsent(player.getUUID(), id -> new State());
        GlobalPos pos = GlobalPos.of(player.level().dimension(), lowerHalf.immutable());
        // Opening the same door again replaces its entry, which restarts its forget timer and
        // moves it to the newest end.
        state.doors.removeIf(d -> d.pos().equals(pos));
        if (state.doors.size() >= MAX_WATCHED_DOORS) {
            state.doors.remove(0);
        }
        state.doors.add(new OpenedDoor(pos, player.server.getTickCount()));
    }

    private static void sample(ServerPlayer player) {
        if (player.isSpectator() || ModDimensions.isWings(player.level())) {
            return;
        }
        State state = STATES.computeIfAbsent(player.getUUID(), id -> new State());
        long now = player.server.getTickCount();
        // Doors are checked before the activity gate, so an inactive player can still be counted
        // as having left a door open.
        doorsLeftOpen(player, state, now);

        if (!ActivityTracker.isActive(player)) {
            // Clearing this means the next active sample can never earn a mark; standing still
            // must span two active samples.
            state.lastPos = null; // an inactive player earns no still-standing mark
            return;
        }

        Ledger ledger = player.getData(ModAttachments.LEDGER);
        ServerLevel level = player.serverLevel();
        BlockPos pos = player.blockPosition();
        long day = DayClock.dayIndex();
        int hour = DayClock.hourOfDay();

        // Only active samples outside spectator mode and the Wings reach this point.
        ledger.routine().sampleHaunt(level.dimension(), pos, hour, day);
        if (DayClock.isNight()) {
            ledger.routine().sampleNight(level.dimension(), pos);
            SleepTracker.witnessNight(player);
        }
        RegionVisitData.get(player.server).visit(level.dimension(), pos,
            DescentManager.worldActiveTicks(player.server));

        // Standing still: the same spot as the last sample, on the ground, not
        // riding or sleeping and not moved since, earns the spot a mark.
        if (state.lastPos != null && state.lastPos.equals(pos)
                && player.onGround() && !player.isPassenger() && !player.isSleeping()
                && GhostTrackRecorder.lastMovedTick(player) <= state.lastSampleTick) {
            ledger.routine().addMark(GlobalPos.of(level.dimension(), pos.immutable()),
                MARK_SECONDS, player.getYRot(), day);
        }

        homecoming(player, ledger, state, now, hour);
        // Counts only samples that got this far, so the book and pet beats pause while the player
        // is inactive.
        state.samples++;
        if (state.samples % BOOK_EVERY == 0) {
            books(player, ledger, day);
        }
        if (state.samples % PET_EVERY == 0) {
            pets(player, ledger, day);
        }
        // Stored after the mark check, so the check compares against the previous sample.
        state.lastPos = pos.immutable();
        state.lastSampleTick = now;
    }

    /** Five minutes away from the hearth, then inside its area again: a homecoming. */
    private static void homecoming(ServerPlayer player, Ledger ledger, State state, long now, int hour) {
        Optional<GlobalPos> hearth = DirectorHooks.hearth(player);
        if (hearth.isEmpty()) {
            state.awaySince = -1;
            return;
        }
        boolean sameDim = hearth.get().dimension() == player.level().dimension();
        boolean inside = sameDim
            && DirectorHooks.isInHearthArea(hearth.get(), true, player.blockPosition());
        // Any other dimension counts as far.
        boolean far = !sameDim || hearth.get().pos().distSqr(player.blockPosition())
            >= AWAY_DISTANCE_SQR;
        if (far) {
            // Keeps the first moment away; staying far does not restart the clock.
            if (state.awaySince < 0) {
                state.awaySince = now;
            }
        } else if (inside) {
            // The five minutes are measured from the first far sample. Returning sooner still
            // resets the clock, so a short trip never counts.
            if (state.awaySince >= 0 && now - state.awaySince >= AWAY_TICKS) {
                ledger.habits().countHomecoming(hour);
            }
            state.awaySince = -1;
        }
        // else: near the hearth but not inside — neither away nor home.
    }

    /** Watched doors still open once the player has walked away count as left open. */
    private static void doorsLeftOpen(ServerPlayer player, State state, long now) {
        Iterator<OpenedDoor> it = state.doors.iterator();
        while (it.hasNext()) {
            OpenedDoor door = it.next();
            // Forgotten after 6000 ticks, whether or not the door was ever judged.
            if (now - door.tick() > DOOR_FORGET_TICKS) {
                it.remove();
                continue;
            }
            ServerLevel level = player.server.getLevel(door.pos().dimension());
            // An unloaded door is kept and retried on the next sample rather than loading its
            // chunk.
            if (level == null || !level.isLoaded(door.pos().pos())) {
                continue;
            }
            BlockState doorState = level.getBlockState(door.pos().pos());
            // Closed or no longer a door: no longer watched. A door closed before the player walks
            // away never counts.
            if (!(doorState.getBlock() instanceof DoorBlock) || !doorState.getValue(DoorBlock.OPEN)) {
                it.remove();
                continue;
            }
            boolean away = player.level().dimension() != door.pos().dimension()
                || player.blockPosition().distSqr(door.pos().pos()) >= DOOR_LEFT_SQR;
            // Each door is counted at most once, because it is removed as soon as it is counted.
            if (away) {
                Ledger ledger = player.getData(ModAttachments.LEDGER);
                ledger.habits().countDoorLeftOpen();
                ledger.bumpTally("door_left_open");
                it.remove();
            }
        }
    }

    /** Original books the player signed enter the works. */
    private static void books(ServerPlayer player, Ledger ledger, long day) {
        String name = player.getGameProfile().getName();
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            WrittenBookContent book = stack.get(DataComponents.WRITTEN_BOOK_CONTENT);
            // Only generation 0 (originals) whose author matches the player's profile name; copies
            // are skipped.
            if (book == null || book.generation() != 0 || !name.equals(book.author())) {
                continue;
            }
            List<String> pages = new ArrayList<>();
            for (Filterable<Component> page : book.pages()) {
                pages.add(page.raw().getString());
            }
            String title = book.title().raw();
            // The NUL separators keep "ab"+"c" and "a"+"bc" apart. Books with equal hashes are
            // treated as the same book and recorded once.
            int hash = (title + "\0" + String.join("\0", pages)).hashCode();
            if (ledger.works().knowsBook(hash)) {
                continue;
            }
            // No pages gives an empty opening; otherwise the first page is flattened to one line
            // and clipped to 80.
            String opening = pages.isEmpty() ? "" : Ledger.clip(pages.get(0).replace('\n', ' ').trim(), 80);
            ledger.works().recordBook(new Ledger.BookRecord(Ledger.clip(title, 32), opening, hash, day));
            // Title words are fed at weight 3, page words at weight 1.
            Vocabulary.feed(ledger, title, 3);
            Vocabulary.feedAll(ledger, pages, Vocabulary.WEIGHT_BOOK);
        }
    }

    /** Named, owned creatures around the player become beloved pets. */
    private static void pets(ServerPlayer player, Ledger ledger, long day) {
        // The box grows by 24 blocks on each horizontal side and 8 up and down.
        AABB box = player.getBoundingBox().inflate(24, 8, 24);
        List<LivingEntity> owned = player.serverLevel().getEntitiesOfClass(LivingEntity.class, box,
            entity -> entity.hasCustomName() && entity.isAlive() && isOwnedBy(entity, player));
        for (LivingEntity pet : owned) {
            recordPet(player, ledger, pet, day);
        }
    }

    /**
     * Ownership through the vanilla contract ({@link OwnableEntity}); horses
     * must also be tamed.
     */
    public static boolean isOwnedBy(LivingEntity entity, ServerPlayer player) {
        return entity instanceof OwnableEntity ownable
            && player.getUUID().equals(ownable.getOwnerUUID())
            && (!(entity instanceof AbstractHorse horse) || horse.isTamed());
    }

    /** One owned named creature recorded into the ledger, unless already known under this name. */
    static void recordPet(ServerPlayer player, Ledger ledger, LivingEntity pet, long day) {
        Component custom = pet.getCustomName();
        if (custom == null) {
            return;
        }
        String name = Ledger.clip(custom.getString().trim(), 64);
        if (name.isEmpty()) {
            return;
        }
        Optional<Ledger.Pet> known = ledger.pet(pet.getUUID());
        // A rename is recorded again; an unchanged name is skipped.
        boolean newName = known.isEmpty() || !known.get().name().equals(name);
        if (!newName) {
            return;
        }
        GlobalPos where = GlobalPos.of(pet.level().dimension(), pet.blockPosition());
        ledger.recordPet(pet.getUUID(), BuiltInRegistries.ENTITY_TYPE.getKey(pet.getType()),
            name, where, day);
        ledger.firsts().recordFirstName(new Ledger.FirstName(name,
            BuiltInRegistries.ENTITY_TYPE.getKey(pet.getType()), where, day));
        Vocabulary.feed(ledger, name, Vocabulary.WEIGHT_NAME);
    }

    public static void forget(UUID uuid) {
        STATES.remove(uuid);
    }

    /** Drops all per-player sampling state. */
    public static void clearAll() {
        STATES.clear();
    }
}
