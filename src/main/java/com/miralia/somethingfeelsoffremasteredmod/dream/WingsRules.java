package com.miralia.somethingfeelsoffremasteredmod.dream;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.TriState;

/**
 * The rules that hold inside the Wings dimension: who may build, which blocks,
 * items and entities may be used, what drops, and how the inventory of a player
 * who dies there is handed back on respawn.
 */
@EventBusSubscriber(modid = "miralia")
public final class WingsRules {

    private WingsRules() {}

    /** Who may change blocks in the Wings. Defaults to nobody. */
    private static java.util.function.Predicate<ServerPlayer> buildAllowed = p -> false;

    /** Declare who may build in the Wings; {@code null} resets it to nobody. */
    public static void setBuildAllowed(java.util.function.Predicate<ServerPlayer> rule) {
        // A null rule means nobody may build; it never disables the check.
        buildAllowed = rule == null ? p -> false : rule;
    }

    /**
     * The inventory layout (slot to item) recorded when a player dies in the
     * Wings, consumed when the drops are put back.
     */
    private static final java.util.Map<java.util.UUID, java.util.List<net.minecraft.world.item.ItemStack>>
            DEATH_LAYOUT = new java.util.HashMap<>();

    /**
     * Where a player who fell too low is put back. When empty, the player's
     * plot stand point is used.
     */
    private static java.util.function.Function<net.minecraft.server.level.ServerPlayer, java.util.Optional<net.minecraft.world.phys.Vec3>>
            rescuePoint = p -> java.util.Optional.empty();

    /** Declare where a fallen player is put back; {@code null} resets it to the plot. */
    public static void setRescuePoint(
            java.util.function.Function<net.minecraft.server.level.ServerPlayer, java.util.Optional<net.minecraft.world.phys.Vec3>> point) {
        // Null restores the default: no rescue point, so the plot stand point is used.
        rescuePoint = point == null ? p -> java.util.Optional.empty() : point;
    }

    /** Whether someone is standing in the Wings. */
    public static boolean inWings(net.minecraft.world.entity.Entity entity) {
        return WingsDimension.isWings(entity);
    }

    private static boolean inWings(net.minecraft.world.level.Level level,
            net.minecraft.core.BlockPos pos) {
        return WingsDimension.isWingsAt(level, pos);
    }

    /**
     * Whether the player is in the Wings and either dreaming right now or
     * waiting on a pending return whose reason is a dream.
     */
    public static boolean inDream(ServerPlayer player) {
        if (!inWings(player)) return false;
        if (DreamManager.isDreaming(player)) return true;

        DreamReturn ret = player.getData(ModAttachments.DREAM_RETURN);
        // A pending return with reason DREAM counts as dreaming even when DreamManager reports no
        // dream.
        return ret.isPending() && ret.reason() == DreamReturn.Reason.DREAM;
    }

    /**
     * Read and clear whether this player's last death was a death in the Wings.
     */
    static boolean consumeDiedInWings(ServerPlayer player) {
        DreamReturn ret = player.getData(ModAttachments.DREAM_RETURN);
        boolean died = ret.diedInWings();

        // Cleared on read, so the same death is reported once at most.
        ret.setDiedInWings(false);

        return died;
    }

    /*
     * Catches non-spectator players in the Wings below y=4. A player with a
     * dream plan is rescued by the dream; anyone else is put back on the
     * rescue point or their plot with their fall reset.
     */
    static void guard(net.minecraft.server.MinecraftServer server) {
        java.util.Optional<net.minecraft.server.level.ServerLevel> wings =
                com.miralia.somethingfeelsoffremasteredmod.dream.WingsDimension.level(server);

        if (wings.isEmpty() || wings.get().players().isEmpty()) return;

        // The loop teleports and rescues players, so it walks a copy of the player list, not the
        // live one.
        for (net.minecraft.server.level.ServerPlayer player
                : java.util.List.copyOf(wings.get().players())) {

            // Only players below y=4 are caught. Spectators are skipped because they pass through
            // blocks and take no fall damage.
            if (player.getY() >= 4 || player.isSpectator()
                    || !com.miralia.somethingfeelsoffremasteredmod.dream.WingsDimension.isWings(player))
                continue;

            // A player the dream has a plan for is left to the dream's rescue.
            java.util.Optional<DreamPlan> plan = DreamManager.planOf(player);
            // A player with a dream plan is handed to DreamManager.rescue and skips the teleport
            // below.
            if (plan.isPresent()) {
                DreamManager.rescue(player, plan.get());
                continue;
            }
            // The declared rescue point, or the player's plot if none was given.
            net.minecraft.world.phys.Vec3 to = rescuePoint.apply(player)
                    .orElseGet(() -> com.miralia.somethingfeelsoffremasteredmod.dream.WingsPlots.standPoint(
                            com.miralia.somethingfeelsoffremasteredmod.dream.WingsPlots
                                    .get(server).plotIndex(player.getUUID())));

            // Fall distance and motion are reset before the teleport. Otherwise the fall built up
            // so far would be applied as damage, and the downward speed would carry on at the new
            // spot.
            player.fallDistance = 0.0F;
            player.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);

            player.teleportTo(wings.get(), to.x, to.y, to.z,
                    player.getYRot(), player.getXRot());
        }
    }

    /** Only a player allowed to build may break blocks in the Wings. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onBreak(net.neoforged.neoforge.event.level.BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof net.minecraft.world.level.Level level) || !inWings(level, event.getPos()))
            return;

        // Any breaker that is not a ServerPlayer passing buildAllowed is cancelled, including
        // non-player breakers.
        if (event.getPlayer() instanceof net.minecraft.server.level.ServerPlayer owner && buildAllowed.test(owner))
            return;

        event.setCanceled(true);
    }

    /** A player allowed to build may place blocks, unless the block moves items
     * or the spot is unsafe; every other placement in the Wings is cancelled. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPlace(net.neoforged.neoforge.event.level.BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof Level level) || !WingsRules.inWings(level, event.getPos()))
            return;

        if (event.getEntity() instanceof ServerPlayer p) {
            // Even an allowed builder is refused when the block moves items or WingsCopy reports
            // the spot as unsafe.
            if (WingsRules.buildAllowed.test(p) && !WingsCopy.movesItems(event.getPlacedBlock())
                && !WingsCopy.unsafeAt(level, event.getPos()))
                return;
        }

        event.setCanceled(true);
    }

    /** Blocks a non-creative player places in the Wings are counted on their
     * return record. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlaced(net.neoforged.neoforge.event.level.BlockEvent.EntityPlaceEvent event) {
        // Runs at LOWEST priority and skips cancelled events, so only placements that passed
        // onPlace and every other handler are counted.
        if (event.isCanceled()
            || !(event.getLevel() instanceof Level level) || !inWings(level, event.getPos())
            || !(event.getEntity() instanceof ServerPlayer player) || player.isCreative())
            return;

        BlockState placed = event.getPlacedBlock();
        Item item = placed.getBlock().asItem();
        // Blocks with no item form map to air and are not counted.
        if (item == Items.AIR) return;

        player.getData(ModAttachments.DREAM_RETURN).countWingsPlaced(BuiltInRegistries.ITEM.getKey(item));
    }

    /** Blocks broken in the Wings drop nothing. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onBlockDrops(net.neoforged.neoforge.event.level.BlockDropsEvent event) {
        // Covers breaks by players allowed to build too, so nothing broken in the Wings yields
        // items.
        if (inWings(event.getLevel(), event.getPos())) event.setCanceled(true);
    }

    /** Explosions centred in the Wings are cancelled. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onExplosion(net.neoforged.neoforge.event.level.ExplosionEvent.Start event) {
        // BlockPos.containing rounds the centre down to the block it lies in.
        if (inWings(event.getLevel(), net.minecraft.core.BlockPos.containing(event.getExplosion().center())))
            event.setCanceled(true);
    }

    /** Players in the Wings pick nothing up. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPickup(net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent.Pre event) {
        if (inWings(event.getPlayer())) event.setCanPickup(TriState.FALSE);
    }

    /** A tossed stack in the Wings is cancelled and put back into the
     * inventory. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onToss(net.neoforged.neoforge.event.entity.item.ItemTossEvent event) {
        // Runs only on the server side.
        if (!inWings(event.getPlayer()) || event.getPlayer().level().isClientSide()) return;

        // A cancelled toss does not give the item back by itself, so the stack is copied first and
        // reinserted. If it does not fit, it is only logged and is not restored.
        ItemStack stack = event.getEntity().getItem().copy();
        event.setCanceled(true);
        if (!stack.isEmpty() && !event.getPlayer().getInventory().add(stack)) {
            MiraLia.LOGGER.debug(
                "[SFO] a tossed stack in the Wings did not fit back: {}", stack);
        }
        // Sends the inventory change to the client, which has already shown the stack leaving.
        event.getPlayer().inventoryMenu.broadcastChanges();
    }

    /** A player dying in the Wings drops no experience; the death is marked
     * so the experience is carried over on respawn. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onExperienceDrop(net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !inWings(player)) return;

        event.setCanceled(true);

        player.getData(ModAttachments.DREAM_RETURN).setDiedInWings(true);
    }

    /** After a death in the Wings, the respawned player gets the old
     * inventory and experience. */
    @SubscribeEvent
    public static void onClone(net.neoforged.neoforge.event.entity.player.PlayerEvent.Clone event) {
        // Only a respawn after death is handled; returning from the End also clones the player and
        // is left alone.
        if (!event.isWasDeath()) return;

        DreamReturn ret = event.getOriginal().getData(ModAttachments.DREAM_RETURN);
        // The flag is read from the dead player, where onDrops and onExperienceDrop set it.
        if (!ret.diedInWings()) return;

        Player fresh = event.getEntity();
        Player dead = event.getOriginal();
        fresh.getInventory().replaceWith(dead.getInventory());
        fresh.experienceLevel = dead.experienceLevel;
        fresh.totalExperience = dead.totalExperience;
        fresh.experienceProgress = dead.experienceProgress;
    }

    @SubscribeEvent
    public static void onServerStopped(
            net.neoforged.neoforge.event.server.ServerStoppedEvent event) {
        // Layouts whose drops never fired would otherwise stay in this static map and carry over
        // to the next server in the same process.
        DEATH_LAYOUT.clear();
    }

    /** Item entities, experience orbs and item holders never join the Wings,
     * and neither do dream-tagged entities the dream does not own. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onJoin(net.neoforged.neoforge.event.entity.EntityJoinLevelEvent event) {
        var entity = event.getEntity();
        // blockPosition is used because the entity is not yet in the level when the event fires.
        if (event.getLevel().isClientSide() || !inWings(event.getLevel(), entity.blockPosition()))
            return;

        if (entity instanceof net.minecraft.world.entity.item.ItemEntity
            || entity instanceof net.minecraft.world.entity.ExperienceOrb
            || WingsCopy.itemHolder(entity))
            event.setCanceled(true);

        else if (entity.getTags().contains(AUTHORED))
            if (!DreamManager.ownsEntity(entity.getUUID()))
                event.setCanceled(true);
    }

    /** Right clicks on blocks in the Wings: beds, respawn anchors and blocks
     * the dream claims are refused; while dreaming, items are not used and
     * most blocks are not used either. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRightClickBlock(
            net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player)
            || !inWings(player)) return;

        var state = player.level().getBlockState(event.getPos());
        boolean bed = state.getBlock() instanceof net.minecraft.world.level.block.BedBlock,
                anchor = state.getBlock() instanceof net.minecraft.world.level.block.RespawnAnchorBlock;

        // Beds and respawn anchors are refused, as is any block the dream handles itself.
        if ((bed || anchor) || DreamManager.onBlockTouched(player, event.getPos(), true)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
            return;
        }

        // An item that places item holders is never used, even outside a dream; the block itself
        // may still be used.
        if (WingsCopy.placesItemHolder(event.getItemStack()))
            event.setUseItem(TriState.FALSE);

        if (inDream(player)) {
            event.setUseItem(TriState.FALSE);

            // While dreaming, the block is also refused if it is a work station, a hopper sits
            // under it, or the hand holds something and the block is not one that responds to a
            // full hand. With an empty hand, any other block may still be used.
            if (workStation(state) || drainedByHopper(player.level(), event.getPos(), state)
                || (!event.getItemStack().isEmpty()
                    && !respondsToFullHand(state, player.level().getBlockEntity(event.getPos()))))
                event.setUseBlock(TriState.FALSE);
        }
    }

    /** Blocks that open a menu or take items when used. */
    public static boolean workStation(net.minecraft.world.level.block.state.BlockState state) {
        var block = state.getBlock();
        return block instanceof net.minecraft.world.level.block.CraftingTableBlock
            || block instanceof net.minecraft.world.level.block.EnchantingTableBlock
            || block instanceof net.minecraft.world.level.block.AnvilBlock
            || block instanceof net.minecraft.world.level.block.GrindstoneBlock
            || block instanceof net.minecraft.world.level.block.StonecutterBlock
            || block instanceof net.minecraft.world.level.block.LoomBlock
            || block instanceof net.minecraft.world.level.block.CartographyTableBlock
            || block instanceof net.minecraft.world.level.block.BeaconBlock
            || block instanceof net.minecraft.world.level.block.EnderChestBlock
            || block instanceof net.minecraft.world.level.block.AbstractFurnaceBlock
            || block instanceof net.minecraft.world.level.block.BrewingStandBlock
            || block instanceof net.minecraft.world.level.block.CrafterBlock
            || block instanceof net.minecraft.world.level.block.DispenserBlock
            || block instanceof net.minecraft.world.level.block.HopperBlock
            || block instanceof net.minecraft.world.level.block.JukeboxBlock
            || block instanceof net.minecraft.world.level.block.ChiseledBookShelfBlock;
    }

    /** Whether a hopper sits under this block, or under the other half of a
     * double chest. */
    private static boolean drainedByHopper(Level level, net.minecraft.core.BlockPos pos,
            net.minecraft.world.level.block.state.BlockState state) {
        if (level.getBlockState(pos.below()).getBlock() instanceof net.minecraft.world.level.block.HopperBlock)
            return true;

        if (state.getBlock() instanceof net.minecraft.world.level.block.ChestBlock
            && state.getValue(net.minecraft.world.level.block.ChestBlock.TYPE)
                != net.minecraft.world.level.block.state.properties.ChestType.SINGLE) {
            // getConnectedDirection points from this half to the other one, so a hopper under
            // either half of a double chest counts.
            net.minecraft.core.BlockPos half = pos.relative(
                net.minecraft.world.level.block.ChestBlock.getConnectedDirection(state));

            return level.getBlockState(half.below()).getBlock()
                instanceof net.minecraft.world.level.block.HopperBlock;
        }

        return false;
    }

    /** Doors, trapdoors, fence gates, buttons, levers and containers, which
     * may still be used with an item in hand. */
    private static boolean respondsToFullHand(net.minecraft.world.level.block.state.BlockState state,
            @javax.annotation.Nullable net.minecraft.world.level.block.entity.BlockEntity be) {
        var block = state.getBlock();
        return block instanceof net.minecraft.world.level.block.DoorBlock
            || block instanceof net.minecraft.world.level.block.TrapDoorBlock
            || block instanceof net.minecraft.world.level.block.FenceGateBlock
            || block instanceof net.minecraft.world.level.block.ButtonBlock
            || block instanceof net.minecraft.world.level.block.LeverBlock
            || be instanceof net.minecraft.world.Container;
    }

    /** Items that place item holders are never used in the Wings; while
     * dreaming, only written books and this mod's own items may be used. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRightClickItem(
            net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickItem event) {
        if (!(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player)
            || !inWings(player)) return;

        ItemStack stack = event.getItemStack();

        if (WingsCopy.placesItemHolder(stack)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
            // Resends the inventory so the client's view of the refused use is undone.
            player.inventoryMenu.broadcastChanges();
            return;
        }

        if (!inDream(player)) return;

        // While dreaming, only written books and items in this mod's own namespace may be used.
        boolean readable = stack.getItem() instanceof net.minecraft.world.item.WrittenBookItem
            || "miralia".equals(
                BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace());
        if (!readable) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
            player.inventoryMenu.broadcastChanges();
        }
    }

    /** Dream entities cannot be interacted with. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onEntityInteract(
            net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.EntityInteract event) {
        if (isDreamEntity(event.getTarget())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onEntityInteractSpecific(
            net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.EntityInteractSpecific event) {
        if (isDreamEntity(event.getTarget())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    /** Dream entities cannot be attacked. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttack(net.neoforged.neoforge.event.entity.player.AttackEntityEvent event) {
        if (isDreamEntity(event.getTarget())) event.setCanceled(true);
    }

    private static boolean isDreamEntity(net.minecraft.world.entity.Entity entity) {
        // False on the client side, so only the server cancels interactions and attacks.
        return entity != null
            && !entity.level().isClientSide()
            && inWings(entity)
            && entity.getTags().contains(AUTHORED);
    }

    /** First stage: record the inventory layout before the drops are made. */
    @net.neoforged.bus.api.SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.LOWEST)
    public static void onDeath(net.neoforged.neoforge.event.entity.living.LivingDeathEvent event) {
        // Runs at LOWEST priority and skips cancelled deaths, so a layout is recorded only for a
        // death that every other handler let through.
        if (!(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player)
            || !inWings(player) || event.isCanceled()) return;

        // Carried and crafting-grid stacks go into the inventory first.
        pocketLoose(player, player.getData(ModAttachments.DREAM_RETURN));

        // A copy of every slot, empty ones included, so indices match the inventory.
        var inv = player.getInventory();
        java.util.List<net.minecraft.world.item.ItemStack> layout =
            new java.util.ArrayList<>(inv.getContainerSize());
        // One copy per slot, empty slots included, so layout index i always means inventory slot
        // i; with the player inventory's 41 slots, index 40 is the offhand slot.
        for (int i = 0; i < inv.getContainerSize(); i++)
            layout.add(inv.getItem(i).copy());
        DEATH_LAYOUT.put(player.getUUID(), layout);
    }

    /** Second stage: put the drops back into the inventory, by slot where possible. */
    @net.neoforged.bus.api.SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.HIGH)
    public static void onDrops(net.neoforged.neoforge.event.entity.living.LivingDropsEvent event) {
        if (!(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player)
            || !inWings(player)) return;

        // The layout is removed here, so it is used by at most one drop pass. It is null when no
        // layout was recorded, and putBack then falls back to plain insertion.
        var layout = DEATH_LAYOUT.remove(player.getUUID());
        var ret = player.getData(ModAttachments.DREAM_RETURN);

        // The drops are put back into the dead player's own inventory. onClone later copies that
        // inventory to the respawned player, so this handler must run before the clone.
        for (var drop : event.getDrops()) {
            var s = drop.getItem();
            if (!s.isEmpty()) putBack(player.getInventory(), layout, s.copy(), ret);
        }

        // Nothing is dropped into the world.
        event.setCanceled(true);

        // Marked here as well as in onExperienceDrop, so onClone restores the inventory whichever
        // of the two events fired.
        ret.setDiedInWings(true);
    }

    public static void putBack(net.minecraft.world.entity.player.Inventory inv,
            @javax.annotation.Nullable java.util.List<net.minecraft.world.item.ItemStack> layout,
            net.minecraft.world.item.ItemStack stack, DreamReturn ret) {
        // A stack matching what an empty slot held at death goes back into that slot.
        if (layout != null)
        for (int i = 0; i < layout.size() && i < inv.getContainerSize(); i++)
            if (inv.getItem(i).isEmpty() && net.minecraft.world.item.ItemStack.matches(layout.get(i), stack)) {
                inv.setItem(i, stack);
                return;
            }

        // Otherwise insert it wherever it fits.
        InventorySnapshot.insert(inv, stack);
        // What is left goes into the offhand slot if that is free.
        if (!stack.isEmpty() && inv.getItem(Inventory.SLOT_OFFHAND).isEmpty())
            inv.setItem(Inventory.SLOT_OFFHAND, stack.copyAndClear());

        // Whatever fits nowhere is recorded as owed, not dropped, since the drops event is
        // cancelled.
        if (!stack.isEmpty()) ret.addOwed(stack);
    }

    /** Moves stacks held on the cursor or in the crafting grid into the
     * inventory; whatever does not fit is recorded as owed. */
    public static void pocketLoose(ServerPlayer player, DreamReturn ret) {
        java.util.List<ItemStack> loose = new java.util.ArrayList<>();

        // With no other menu open, containerMenu is the inventoryMenu itself. The break after
        // inventoryMenu keeps its carried stack from being taken twice.
        for (var menu : java.util.List.of(player.containerMenu, player.inventoryMenu)) {
            ItemStack cursor = menu.getCarried();

            if (!cursor.isEmpty()) {
                // The carried stack is kept in the list before the cursor is set to empty, so it
                // is moved rather than lost.
                loose.add(cursor);
                menu.setCarried(ItemStack.EMPTY);
            }

            if (menu == player.inventoryMenu) break;
        }

        var craft = player.inventoryMenu.getCraftSlots();
        for (int i = 0; i < craft.getContainerSize(); i++) {
            ItemStack s = craft.removeItemNoUpdate(i);
            if (!s.isEmpty()) loose.add(s);
        }

        // Cursor and crafting-grid stacks go in before the layout is copied. Otherwise they would
        // be missing from the layout and from the restored inventory.
        for (ItemStack s : loose) {
            InventorySnapshot.insert(player.getInventory(), s);
            if (!s.isEmpty()) ret.addOwed(s);
        }
    }

    /** Tag carried by entities that belong to a dream. */
    private static final String AUTHORED = "sfo_dream";
}
