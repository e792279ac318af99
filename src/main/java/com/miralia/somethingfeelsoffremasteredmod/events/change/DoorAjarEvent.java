package com.miralia.somethingfeelsoffremasteredmod.events.change;

import com.miralia.somethingfeelsoffremasteredmod.core.director.Archetype;
import com.miralia.somethingfeelsoffremasteredmod.core.director.ArchetypeModel;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventFamily;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventKind;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventTier;
import com.miralia.somethingfeelsoffremasteredmod.core.director.HorrorEvent;
import com.miralia.somethingfeelsoffremasteredmod.core.illusion.TamperLog;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.PlacedBlocks;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.Cue;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.BlockEditBudget;
import com.miralia.somethingfeelsoffremasteredmod.world.hearth.HearthDoor;
import com.miralia.somethingfeelsoffremasteredmod.world.hearth.HearthManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Opens one of the player's closed doors behind their back.
 *
 * <p>Fully real and revertible: both halves of the door are opened within the
 * tampering budget and a revert is recorded. The opening sound is only cued
 * when the player is within hearing range (12-32 blocks).
 * {@link #openAtHome} restricts the candidate doors to the player's hearth.</p>
 */
public final class DoorAjarEvent extends HorrorEvent {

	public static final String ID = "door_ajar";
	/** Beyond this the doors are too far to consider at all. */
	private static final double MAX_DIST      = 128.0;
	/** The creak is heard between these distances. */
	private static final double HEAR_MIN      = 12.0;
	private static final double HEAR_MAX      = 32.0;

	@Override public String id() { return ID; }
	@Override public EventFamily family() { return EventFamily.CHANGE; }
	@Override public EventKind kind() { return EventKind.REAL; }
	@Override public EventTier tier() { return EventTier.MINOR; }
	@Override public int minPhase() { return 2; }
	@Override public int cooldownSeconds() { return 30 * 60; }
	@Override public float archetypeAffinity(ArchetypeModel.Blend blend) {
		return blend.affinity(0.5f, Archetype.KEEPER, Archetype.BUILDER);
	}

	@Override public boolean personal(EventContext ctx) { return true; }

	@Override
	public boolean canRun(EventContext ctx) {
		// A door near the player, or any recorded door of theirs in this dimension.
		return !doors(ctx, false).isEmpty()
				|| ChangeData.player(ctx.server(), ctx.player().getUUID()).doors.stream()
				.anyMatch(d -> d.dimension().equals(ctx.level().dimension()));
	}

	@Override
	public boolean run(EventContext ctx) {
		List<BlockPos> doors = doors(ctx, false);
		// Shuffled with a seed drawn from the context's random, so the door is a random pick that
		// still follows the event's random source. openAtHome does not shuffle and tries doors in
		// list order.
		Collections.shuffle(doors, new java.util.Random(ctx.random().nextLong()));
		for (BlockPos door : doors) {
			if (open(ctx, door)) return true;
		}
		return false;
	}

	/**
	 * Opens a door of the player's inside their hearth.
	 * Returns whether a door was opened.
	 */
	static boolean openAtHome(EventContext ctx) {
		List<BlockPos> doors = doors(ctx, true);
		for (BlockPos door : doors) {
			if (open(ctx, door)) return true;
		}
		return false;
	}

	/** The player's doors in this level near them (recorded doors hearth-only when asked). */
	private static List<BlockPos> doors(EventContext ctx, boolean homeOnly) {
		ServerLevel level = ctx.level();
		List<BlockPos> out = new ArrayList<>();
		for (var d : ChangeData.player(ctx.server(), ctx.player().getUUID()).doors) {
			if (d.dimension().equals(level.dimension()) && (!homeOnly || ChangeKit.inHearth(ctx, d.pos()))) {
				out.add(d.pos());
			}
		}

		// Recorded doors are taken as they are. Hearth doors count only when PlacedBlocks says
		// they were placed, and they are skipped when already listed.
		HearthDoor.of(ctx.player())
				.filter(d -> d.dimension().equals(level.dimension()))
				.filter(d -> PlacedBlocks.isPlaced(level, d.pos()) && !out.contains(d.pos()))
				.ifPresent(d -> out.add(d.pos()));
		// The ledger's placed hearth doors that lie in this player's hearth.
		ctx.ledger().home().hearthDoors().stream()
			.map(d -> d.pos())
			.filter(d -> d.dimension().equals(level.dimension()) && PlacedBlocks.isPlaced(level, d.pos()))
			.filter(d -> !out.contains(d.pos()))
			.filter(d -> HearthManager.inHearth(ctx.player(), level, d.pos()))
			.forEach(d -> out.add(d.pos()));

		// Measured to the block centre and compared squared: 128 blocks becomes 16384.
		out.removeIf(p -> ctx.player().distanceToSqr(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5)
				> MAX_DIST * MAX_DIST);
		return out;
	}

	private static boolean open(EventContext ctx, BlockPos lower) {
		ServerLevel level = ctx.level();
		if (!level.isLoaded(lower)) return false;

		BlockState state = level.getBlockState(lower);
		if (!HearthDoor.openableByHand(state) || state.getValue(DoorBlock.OPEN)) return false;

		// pos is treated as the lower half, with the upper half directly above it.
		BlockPos pos = HearthDoor.lower(state, lower);
		BlockPos upper = pos.above();
		BlockState lowerState = level.getBlockState(pos);
		BlockState upperState = level.getBlockState(upper);
		// The budget is checked before either edit, so both halves are always placed together.
		if (!HearthDoor.isDoor(upperState) || !ChangeKit.mayEdit(ctx, pos, true)
				|| !ChangeKit.mayEdit(ctx, upper, true)
				// Both halves or neither -- never half a door swung.
				|| BlockEditBudget.remaining(BlockEditBudget.Channel.TAMPERING) < 2) return false;

		// Both halves set together: a door's two blocks swing as one.
		BlockEditBudget.placeAmbient(level, pos,
				lowerState.setValue(DoorBlock.OPEN, true), BlockEditBudget.Channel.TAMPERING);
		BlockEditBudget.placeAmbient(level, upper,
				upperState.setValue(DoorBlock.OPEN, true), BlockEditBudget.Channel.TAMPERING);
		ctx.tryRealEdit();
		ChangeData data = ChangeData.get(ctx.server());
		// The revert stores the closed lower state's id, taken before the edit.
		data.of(ctx.server(), ctx.player().getUUID()).addRevert(new ChangeData.Revert(
				ChangeData.RevertKind.DOOR, level.dimension(), pos, pos,
				Block.getId(lowerState), 0, 0, ctx.dayIndex()));
		data.setDirty();
		ctx.logReal(TamperLog.Kind.OPENED_DOOR, pos,
				BuiltInRegistries.BLOCK.getKey(lowerState.getBlock()).getPath());
		// Breaking out skips only the sound. The door is already open and the method still returns
		// true.
		creak:
		{
			double d = Math.sqrt(ctx.player().distanceToSqr(
					pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5));
			// A door opened closer than 12 blocks or farther than 32 opens silently.
			if (d < HEAR_MIN || d > HEAR_MAX) break creak;
			if (lowerState.getBlock() instanceof DoorBlock door) {
				ctx.cue(Cue.sound(door.type().doorOpen(),
						Vec3.atCenterOf(pos), 0.5f, 0.9f, SoundSource.BLOCKS));
			}
		}
		return true;
	}

}
