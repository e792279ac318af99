package com.miralia.somethingfeelsoffremasteredmod.events.sound;

import com.miralia.somethingfeelsoffremasteredmod.core.director.DirectorHooks;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;
import com.miralia.somethingfeelsoffremasteredmod.world.hearth.HearthManager;

import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.CampfireBlockEntity;
import net.minecraft.world.level.block.entity.FurnaceBlockEntity;
import net.minecraft.world.level.block.entity.SmokerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

/**
 * Where a house's sounds can come from: the hearth's door, the most-used chest, the nearest
 * heat block, and whether anybody else is home. Lookups only read loaded chunks and never
 * force a load.
 */
public final class HomeSpots {

    private HomeSpots() {}

    /** The house's door as staging, once resolution has done its work. */
    public record HearthDoor(
            GlobalPos pos,
            boolean iron,
            boolean open,
            boolean loaded,
            @Nullable Direction outside
    ) {
        /** Middle of the door, one block above its bottom centre. */
        public Vec3 centre() {
            // The door is two blocks tall, so one block above the bottom centre is its middle
            // height.
            return Vec3.atBottomCenterOf(pos.pos()).add(0.0, 1.0, 0.0);
        }

        /**
         * A point {@code by} blocks outside the door: along the resolved outward side when
         * known, otherwise away from the listener.
         */
        public Vec3 outsidePoint(Vec3 listener, double by) {
            Vec3 centre = centre();
            if (outside != null)
                return centre.add(outside.getStepX() * by, 0.0, outside.getStepZ() * by);

            // No resolved outward side: step off horizontally away from the listener.
            Vec3 away = centre.subtract(listener);
            // Flatten to the horizontal so the point stays at the door's height whatever the
            // listener's height.
            away = new Vec3(away.x, 0.0, away.z);
            // If the listener is within about 0.01 blocks horizontally of the centre, there is no
            // usable direction, so return the centre itself.
            return away.lengthSqr() < 1.0e-4 ? centre : centre.add(away.normalize().scale(by));
        }

        /** Whether {@code point} is on the house's side of the door; true when the outward side is unknown. */
        public boolean isInside(Vec3 point) {
            if (outside == null) return true;
            Vec3 d = point.subtract(centre());
            // Inside when the point is less than a quarter block along the outward side. A point
            // 0.2 blocks out still counts as inside; one 0.3 out does not.
            return d.x * outside.getStepX() + d.z * outside.getStepZ() < 0.25;
        }
    }

    /** The hearth's door: the managed hearth door, else the ledger's front door, else its most-opened door. */
    public static Optional<HearthDoor> hearthDoor(ServerPlayer player) {
        Optional<GlobalPos> hearth = DirectorHooks.hearth(player);
        if (hearth.isEmpty()) return Optional.empty();
        Ledger ledger = player.getData(ModAttachments.LEDGER);

        // Each fallback is kept only if it lies in the hearth area, so a door elsewhere never
        // stands in for the hearth's door.
        Optional<GlobalPos> door = HearthManager.door(player)
                .filter(d -> inHearth(hearth.get(), d));
        if (door.isEmpty()) door = ledger.home().frontDoor()
                .filter(d -> inHearth(hearth.get(), d));
        if (door.isEmpty()) door = ledger.home().mostOpenedDoor()
                .map(Ledger.DoorRecord::pos)
                .filter(d -> inHearth(hearth.get(), d));
        if (door.isEmpty()) return Optional.empty();

        // No level for that dimension means nothing to resolve.
        ServerLevel level = player.server.getLevel(door.get().dimension());
        if (level == null) return Optional.empty();
        BlockPos at = door.get().pos();
        // An unloaded door comes back with loaded=false and no outward side. isInside then answers
        // true, and outsidePoint steps away from the listener.
        if (!level.isLoaded(at))
            // Answer the shape without loading the chunk.
            return Optional.of(new HearthDoor(door.get(), false, false, false, null));

        BlockState state = level.getBlockState(at);
        // The block at the stored spot is no longer a door, so there is no door to stage at.
        if (!(state.getBlock() instanceof DoorBlock door_)) return Optional.empty();
        // Use the lower half, so pos and centre() are the same whichever half was recorded.
        if (state.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER) at = at.below();

        // Any set that can't be opened by hand counts as iron, not just the iron set.
        boolean iron = door_.type() == BlockSetType.IRON || !door_.type().canOpenByHand();
        // The outward side is worked out from the hearth position, which only means something in
        // the same dimension.
        Direction outside = hearth.get().dimension() == level.dimension()
                ? com.miralia.somethingfeelsoffremasteredmod.world.hearth.HearthDoor.outward(
                        state, at, hearth.get().pos())
                : null;
        return Optional.of(new HearthDoor(
                GlobalPos.of(level.dimension(), at.immutable()),
                iron,
                state.getValue(DoorBlock.OPEN),
                true,
                outside
        ));
    }

    /** The door's own open sound when it is loaded, otherwise the iron or oak door sound. */
    public static SoundEvent doorOpenSound(ServerPlayer player, HearthDoor door) {
        ServerLevel level = player.server.getLevel(door.pos().dimension());
        // The block is read only when the door was loaded when it was resolved. If it has since
        // stopped being a door, the iron/oak fallback is used.
        if (level != null && door.loaded()
                && level.getBlockState(door.pos().pos()).getBlock() instanceof DoorBlock block)
            return block.type().doorOpen();
        return door.iron() ? BlockSetType.IRON.doorOpen() : BlockSetType.OAK.doorOpen();
    }

    /** Whether {@code pos} lies in the hearth area around {@code anchor}. */
    private static boolean inHearth(GlobalPos anchor, GlobalPos pos) {
        // A door in another dimension is passed with the flag false rather than being rejected
        // here.
        return DirectorHooks.isInHearthArea(anchor, anchor.dimension() == pos.dimension(), pos.pos());
    }

    /**
     * The most-opened chest inside the hearth area, ignoring ender chests.
     */
    public static Optional<GlobalPos> homeChest(ServerPlayer player) {
        Optional<GlobalPos> hearth = DirectorHooks.hearth(player);
        if (hearth.isEmpty()) return Optional.empty();

        Ledger ledger = player.getData(ModAttachments.LEDGER);
        Ledger.ContainerRecord best = null;
        for (Ledger.ContainerRecord record : ledger.habits().containers()) {
            String path = record.block().getPath();
            // Matched by registry path, so any block whose path contains "chest" counts, and any
            // whose path contains "ender" is skipped.
            if (!path.contains("chest") || path.contains("ender")) continue;
            if (!inHearth(hearth.get(), record.pos())) continue;
            // Strictly greater, so on a tie the record met first is kept.
            if (best == null || record.opens() > best.opens()) best = record;
        }
        return Optional.ofNullable(best).map(Ledger.ContainerRecord::pos);
    }

    /**
     * The furnace, smoker or campfire in the hearth area nearest the player that {@code accept}
     * allows. Only scans already-loaded chunks within 12 blocks of the hearth, and only when the
     * player is in the hearth's dimension.
     */
    public static Optional<BlockPos> nearestAppliance(ServerPlayer player, Predicate<BlockPos> accept) {
        Optional<GlobalPos> hearth = DirectorHooks.hearth(player);
        if (hearth.isEmpty()) return Optional.empty();
        if (hearth.get().dimension() != player.level().dimension()) return Optional.empty();

        ServerLevel level = player.serverLevel();
        BlockPos anchor = hearth.get().pos();
        // Section coordinates equal chunk coordinates, which are block coordinates divided by 16
        // and rounded down. An anchor at x=100 gives blocks 88..112, so chunks 5..7. At x=0 it
        // gives chunks -1..0.
        int minChunkX = SectionPos.blockToSectionCoord(anchor.getX() - DirectorHooks.HEARTH_HALF_XZ);
        int maxChunkX = SectionPos.blockToSectionCoord(anchor.getX() + DirectorHooks.HEARTH_HALF_XZ);
        int minChunkZ = SectionPos.blockToSectionCoord(anchor.getZ() - DirectorHooks.HEARTH_HALF_XZ);
        int maxChunkZ = SectionPos.blockToSectionCoord(anchor.getZ() + DirectorHooks.HEARTH_HALF_XZ);

        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                // getChunkNow returns null for a chunk that isn't already loaded, and it never
                // loads one.
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) continue;
                for (BlockEntity be : chunk.getBlockEntities().values()) {
                    if (!(be instanceof FurnaceBlockEntity) && !(be instanceof SmokerBlockEntity) && !(be instanceof CampfireBlockEntity)) continue;
                    BlockPos pos = be.getBlockPos();
                    // The dimension flag is true because the hearth's dimension was matched
                    // against the player's above.
                    if (!DirectorHooks.isInHearthArea(hearth.get(), true, pos)) continue;
                    if (!accept.test(pos)) continue;
                    // Distance is measured from the player, not the hearth, so "nearest" follows
                    // the player around the house.
                    double dist = pos.distToCenterSqr(player.position());
                    // Strict comparison, so of two equally near appliances the one scanned first
                    // wins.
                    if (dist < bestDist) {
                        bestDist = dist;
                        best = pos;
                    }
                }
            }
        }
        return Optional.ofNullable(best);
    }

    /**
     * Whether no other non-spectator player is inside this player's hearth area. True when the
     * player has no hearth.
     */
    public static boolean nobodyElseHome(ServerPlayer player) {
        Optional<GlobalPos> hearth = DirectorHooks.hearth(player);
        if (hearth.isEmpty()) return true;
        for (ServerPlayer other : player.server.getPlayerList().getPlayers()) {
            // The player themself and spectators never count as someone else home.
            if (other == player || other.isSpectator()) continue;
            // A player in another dimension is passed with the flag false rather than being
            // skipped here.
            if (DirectorHooks.isInHearthArea(hearth.get(), other.level().dimension() == hearth.get().dimension(), other.blockPosition())) return false;
        }
        return true;
    }
}
