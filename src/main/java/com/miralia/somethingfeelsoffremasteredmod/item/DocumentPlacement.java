package com.miralia.somethingfeelsoffremasteredmod.item;

import com.miralia.somethingfeelsoffremasteredmod.core.director.DirectorHooks;
import com.miralia.somethingfeelsoffremasteredmod.core.director.Sightlines;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

/**
 * Where a book can be placed in the world or handed to a player: an empty hearth lectern, the
 * most-opened vanilla container, the pillow of a bed, just inside the front door, or the player's
 * hand and inventory. World spots can be required to be unobserved unless forced.
 */
public final class DocumentPlacement {
    private DocumentPlacement() {}

    /** Where a book was placed, and how. */
    public record Placed(DocumentsData.HomeKind kind, GlobalPos pos) {}

    // ─── lecterns and containers ──────────────────────────────────────────────────────────────

    /**
     * The nearest empty lectern in the hearth area (within loaded chunks around the hearth), which
     * must also be unobserved unless {@code ignoreObservation} is set.
     */
    public static Optional<GlobalPos> freeHearthLectern(ServerPlayer player, boolean ignoreObservation) {
        Optional<GlobalPos> hearth = DirectorHooks.hearth(player);
        if (hearth.isEmpty()) return Optional.empty();
        ServerLevel level = player.server.getLevel(hearth.get().dimension());
        if (level == null) return Optional.empty();

        BlockPos anchor = hearth.get().pos();
        // Only the search is bounded to 12 blocks around the anchor; isInHearthArea still decides
        // which lecterns qualify.
        final int r = 12;
        List<BlockPos> found = new ArrayList<>();
        // ">> 4" turns block coordinates into chunk coordinates, rounding down for negatives.
        // Example: anchor x = -5 gives -17 >> 4 = -2 to 7 >> 4 = 0, so chunks -2 to 0.
        for (int cx = (anchor.getX() - r) >> 4; cx <= (anchor.getX() + r) >> 4; cx++)
            for (int cz = (anchor.getZ() - r) >> 4; cz <= (anchor.getZ() + r) >> 4; cz++) {
                // getChunkNow returns null for chunks that aren't loaded and doesn't load them;
                // those chunks are skipped.
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) continue;
                for (BlockEntity be : chunk.getBlockEntities().values()) {
                    if (!(be instanceof LecternBlockEntity lectern)) continue;
                    // Emptiness is read from the block state's HAS_BOOK property.
                    if (!lectern.getBlockState().getValue(LecternBlock.HAS_BOOK)
                            && DirectorHooks.isInHearthArea(hearth.get(), true, be.getBlockPos()))
                        found.add(be.getBlockPos().immutable());
                }
            }
        // Nearest first, so the first lectern that passes the sightline test is the closest usable
        // one.
        found.sort(Comparator.comparingDouble(p -> p.distSqr(anchor)));
        for (BlockPos p : found)
            if (ignoreObservation || Sightlines.isUnobserved(level, p))
                return Optional.of(GlobalPos.of(level.dimension(), p));
        return Optional.empty();
    }

    /** Sets a book on an empty lectern and updates its block state. */
    public static boolean putOnLectern(ServerLevel level, BlockPos pos, ItemStack book) {
        BlockState state = level.getBlockState(pos);
        if (!(level.getBlockEntity(pos) instanceof LecternBlockEntity lectern)) return false;
        // An occupied lectern is refused, so an existing book is never overwritten.
        if (!state.hasProperty(LecternBlock.HAS_BOOK) || state.getValue(LecternBlock.HAS_BOOK)) return false;
        lectern.setBook(book);
        // Sets HAS_BOOK to true so the block state matches the new content. Without it, the
        // lectern would still read as empty to freeHearthLectern and to the lectern click handler.
        LecternBlock.resetBookState(null, level, pos, state, true);
        return true;
    }

    /**
     * Puts the book into the first free slot of the player's most-opened container, as recorded in
     * their Ledger. It must be a loaded plain chest, trapped chest or barrel that is not open, and
     * unobserved unless {@code ignoreObservation} is set.
     */
    public static Optional<GlobalPos> intoMostOpenedContainer(ServerPlayer player, ItemStack book,
                                                              boolean ignoreObservation) {
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        Optional<Ledger.ContainerRecord> top = ledger.habits().mostOpenedContainer();
        if (top.isEmpty()) return Optional.empty();

        GlobalPos gpos = top.get().pos();
        ServerLevel level = player.server.getLevel(gpos.dimension());
        // Checking isLoaded first keeps the block-entity lookup out of unloaded chunks.
        if (level == null || !level.isLoaded(gpos.pos())) return Optional.empty();
        BlockPos pos = gpos.pos();

        BlockEntity be = level.getBlockEntity(pos);
        if (!(be instanceof Container container)) return Optional.empty();
        // Plain chest/barrel only.
        BlockEntityType<?> type = be.getType();
        // Any other Container, such as a hopper or furnace, is rejected even if it is the most
        // opened.
        if (type != BlockEntityType.CHEST && type != BlockEntityType.TRAPPED_CHEST && type != BlockEntityType.BARREL)
            return Optional.empty();
        // Never put a book into a container a player is looking into.
        if (isOpen(level, pos, be)) return Optional.empty();
        if (!ignoreObservation && !Sightlines.isUnobserved(level, pos)) return Optional.empty();

        // The book goes only into an empty slot and is never merged. A full container returns
        // empty and places nothing.
        for (int i = 0; i < container.getContainerSize(); i++)
            if (container.getItem(i).isEmpty()) {
                container.setItem(i, book);
                be.setChanged();
                return Optional.of(gpos);
            }
        return Optional.empty();                               // no free slot
    }

    private static boolean isOpen(ServerLevel level, BlockPos pos, BlockEntity be) {
        // Chests report their viewer count. Barrels expose it as the OPEN block-state property.
        if (be instanceof ChestBlockEntity) return ChestBlockEntity.getOpenCount(level, pos) > 0;
        BlockState state = level.getBlockState(pos);           // barrels
        return state.hasProperty(BarrelBlock.OPEN) && state.getValue(BarrelBlock.OPEN);
    }

    // ─── beds and doors ───────────────────────────────────────────────────────────────────────

    /**
     * The head block of a bed: first at the hearth position, then the player's recorded beds by
     * most sleeps.
     */
    public static Optional<GlobalPos> pillow(ServerPlayer player) {
        List<GlobalPos> beds = new ArrayList<>();
        // The hearth comes first, then beds by descending sleep count. A hearth that isn't a bed
        // is skipped by the BedBlock check below.
        DirectorHooks.hearth(player).ifPresent(beds::add);
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        ledger.beds().stream()
                .sorted(Comparator.comparingInt(Ledger.BedRecord::sleeps).reversed())
                .forEach(b -> beds.add(b.pos()));
        for (GlobalPos bed : beds) {
            ServerLevel level = player.server.getLevel(bed.dimension());
            if (level == null || !level.isLoaded(bed.pos())) continue;
            BlockState state = level.getBlockState(bed.pos());
            if (!(state.getBlock() instanceof BedBlock)) continue;
            // For the foot half, the head is one block further in FACING.
            BlockPos head = state.getValue(BedBlock.PART) == BedPart.HEAD ? bed.pos()
                    : bed.pos().relative(state.getValue(BedBlock.FACING));
            // The head is checked again, so a half-broken bed is skipped in favour of the next
            // candidate.
            if (level.isLoaded(head) && level.getBlockState(head).getBlock() instanceof BedBlock)
                return Optional.of(GlobalPos.of(bed.dimension(), head.immutable()));
        }
        return Optional.empty();
    }

    public static Optional<GlobalPos> onPillow(ServerPlayer player, ItemStack book, boolean ignoreObservation) {
        Optional<GlobalPos> bed = pillow(player);
        if (bed.isEmpty()) return Optional.empty();
        ServerLevel level = player.server.getLevel(bed.get().dimension());
        BlockPos head = bed.get().pos();
        if (level == null || (!ignoreObservation && !Sightlines.isUnobserved(level, head))) return Optional.empty();
        // Centered just above the bed's surface.
        Vec3 at = new Vec3(head.getX() + 0.5, head.getY() + 0.5625 + 0.02, head.getZ() + 0.5);
        return lay(level, at, book) ? bed : Optional.empty();
    }

    /** The free air on the house side of the front door (just inside). */
    public static Optional<GlobalPos> insideHearthDoor(ServerPlayer player) {
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        Optional<GlobalPos> door = ledger.home().frontDoor();
        Optional<GlobalPos> hearth = DirectorHooks.hearth(player);
        if (door.isEmpty()) return Optional.empty();
        ServerLevel level = player.server.getLevel(door.get().dimension());
        BlockPos pos = door.get().pos();
        if (level == null || !level.isLoaded(pos)) return Optional.empty();
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof DoorBlock)) return Optional.empty();

        // Both sides are measured from the lower half, so the target is at floor level.
        if (state.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER) pos = pos.below();
        Direction facing = state.getValue(DoorBlock.FACING);
        BlockPos a = pos.relative(facing);                     // the side nearer the hearth is the house
        BlockPos b = pos.relative(facing.getOpposite());
        // A hearth in another dimension is ignored. With no usable hearth, the side opposite
        // FACING is taken as inside.
        BlockPos anchor = hearth.filter(h -> h.dimension() == door.get().dimension())
                .map(GlobalPos::pos).orElse(null);
        BlockPos inside = anchor == null ? b : (a.distSqr(anchor) <= b.distSqr(anchor) ? a : b);
        // The target must have no collision shape, so the book isn't spawned inside a block.
        if (!level.isLoaded(inside) || !level.getBlockState(inside).getCollisionShape(level, inside).isEmpty())
            return Optional.empty();
        return Optional.of(GlobalPos.of(door.get().dimension(), inside.immutable()));
    }

    public static Optional<GlobalPos> insideDoor(ServerPlayer player, ItemStack book, boolean ignoreObservation) {
        Optional<GlobalPos> at = insideHearthDoor(player);
        if (at.isEmpty()) return Optional.empty();
        ServerLevel level = player.server.getLevel(at.get().dimension());
        BlockPos pos = at.get().pos();
        if (level == null || (!ignoreObservation && !Sightlines.isUnobserved(level, pos))) return Optional.empty();
        // Dropped just above the floor of the free block.
        return lay(level, new Vec3(pos.getX() + 0.5, pos.getY() + 0.05, pos.getZ() + 0.5), book)
                ? at : Optional.empty();
    }

    /** Drops the book as a motionless item that never despawns, with a short pickup delay. */
    public static boolean lay(ServerLevel level, Vec3 at, ItemStack book) {
        if (!level.isLoaded(BlockPos.containing(at))) return false;
        // Zero velocity keeps the book where it was placed.
        ItemEntity item = new ItemEntity(level, at.x, at.y, at.z, book, 0, 0, 0);
        item.setUnlimitedLifetime();
        item.setPickUpDelay(10);
        // False when the level refuses the entity; callers then treat the spot as failed.
        return level.addFreshEntity(item);
    }

    // ─── to the player ────────────────────────────────────────────────────────────────────────

    /**
     * Puts the book in the selected hotbar slot. A held item moves to a free slot first; with no
     * free slot the book is dropped at the player's feet instead.
     */
    public static void giveToHand(ServerPlayer player, ItemStack book) {
        var inv = player.getInventory();
        int hand = inv.selected;
        if (inv.getItem(hand).isEmpty()) {
            inv.setItem(hand, book);
        } else {
            // getFreeSlot is negative when the inventory is full. The held item is never displaced
            // in that case; the book goes to the floor instead.
            int free = inv.getFreeSlot();
            if (free < 0) {
                dropAtFeet(player, book);
                return;
            }
            // The held item moves out before the book takes the selected slot, so nothing is
            // overwritten.
            inv.setItem(free, inv.getItem(hand));
            inv.setItem(hand, book);
        }
        // Syncs the changed slots to the client.
        player.inventoryMenu.broadcastChanges();
    }

    /** A free main-inventory slot past the hotbar, else anywhere it fits, else dropped at the player. */
    public static void giveToInventory(ServerPlayer player, ItemStack book) {
        var inv = player.getInventory();
        // The first pass skips the hotbar. inv.add below may still use the hotbar or merge into a
        // stack.
        for (int i = Inventory.getSelectionSize(); i < inv.items.size(); i++)
            if (inv.items.get(i).isEmpty()) {
                inv.setItem(i, book);
                player.inventoryMenu.broadcastChanges();
                return;
            }
        if (!inv.add(book)) dropAtFeet(player, book);
        else player.inventoryMenu.broadcastChanges();
    }

    public static void dropAtFeet(Player player, ItemStack book) {
        ItemEntity item = new ItemEntity(player.level(), player.getX(), player.getY() + 0.1, player.getZ(),
                book, 0, 0, 0);
        item.setUnlimitedLifetime();
        // Unlike lay(), no pickup delay, so the player can take it straight away.
        item.setNoPickUpDelay();
        player.level().addFreshEntity(item);
    }
}
