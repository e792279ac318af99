package com.miralia.somethingfeelsoffremasteredmod.world.set;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.core.illusion.TamperLog;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.BlockEditBudget;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.BuildJob;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.ServerScheduler;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;
import com.miralia.somethingfeelsoffremasteredmod.world.props.PropData;
import com.miralia.somethingfeelsoffremasteredmod.world.props.PropTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;

/**
 * Strikes a player's Set — the mirror of {@link TheSetBuilder}:
 *
 * <ol>
 *   <li>Every block tagged to the owner inside the box is restored, top-down,
 *       to the BlockState it displaced.</li>
 *   <li>The owner's entities around the box, the effigy and the page are
 *       discarded and cleared from the record.</li>
 *   <li>Chunks left with none of the owner's tags are dropped from the
 *       {@link TamperLog}.</li>
 * </ol>
 *
 * <p>The record goes to {@link SetSavedData.Status#REMOVED}, or back to
 * {@link SetSavedData.Status#NONE} on a repair.</p>
 */
public final class SetRemover extends BuildJob {

	/**
	 * Job ids are this prefix plus the owner's UUID, so each owner has a single id.
	 */
	public static final String JOB_PREFIX = "set.remove:";

	/** The result of asking for a removal; {@link #key()} is its message key. */
	public enum Outcome {
		STARTED("set.removing"),
		NOT_BUILT("set.not_built"),
		BUSY("set.busy");

		private final String key;

		Outcome(String key) { this.key = key; }

		public String key() { return key; }
	}

	private final UUID owner;
	private final String ownerName;
	/** The box, taken from the record when the job is made. */
	private final BoundingBox box;
	/** The command source to tell when it ends, if any. */
	@Nullable private final CommandSourceStack source;
	/** Whether the record is reset to {@code NONE} at the end instead of
	 *  being marked {@code REMOVED}. */
	private final boolean repair;

	/* Built at ready time. */
	private final List<BlockPos> positions = new ArrayList<>();
	private int cursor;
	private int restored;

	private SetRemover(UUID owner, String ownerName, ResourceKey<Level> dimension,
					   BoundingBox box, List<ChunkPos> chunks, @Nullable CommandSourceStack source,
					   boolean repair) {
		super(JOB_PREFIX + owner, dimension, chunks, BlockEditBudget.Channel.THE_SET);
		this.owner = owner;
		this.ownerName = ownerName;
		this.box = box;
		this.source = source;
		this.repair = repair;
	}

	/**
	 * Queues the removal of the owner's standing Set.
	 */
	public static Outcome start(MinecraftServer server, UUID owner, String ownerName,
								@Nullable CommandSourceStack source) {
		return start(server, owner, ownerName, source, false);
	}

	/**
	 * Removes the owner's Set and resets its record, so the player can be
	 * given a new one.
	 */
	static Outcome repair(MinecraftServer server, UUID owner, String ownerName) {
		return start(server, owner, ownerName, null, true);
	}

	private static Outcome start(MinecraftServer server, UUID owner, String ownerName,
								 @Nullable CommandSourceStack source, boolean repair) {
		// A removal never starts while the builder reports this owner busy. The check runs before
		// the record is read, so a BUILDING record only gets past it once nothing is running for
		// the owner.
		if (TheSetBuilder.busy(owner)) {
			return Outcome.BUSY;
		}
		Optional<SetSavedData.Record> record = SetSavedData.get(server).find(owner);
		// Only a standing record that has both a box and a dimension can be struck. Anything else
		// is NOT_BUILT, and neither the record nor RUNNING is touched.
		if (record.isEmpty() || !record.get().standing()
				|| record.get().box().isEmpty() || record.get().dimension().isEmpty()) {
			return Outcome.NOT_BUILT;
		}
		SetSavedData.Record r = record.get();
		SetRemover job = new SetRemover(owner, ownerName, r.dimension().get(),
				r.box().get(), r.chunks(), source, repair);
		// The job goes into RUNNING before it is queued. Every way out (onComplete, onFailed,
		// cancel) uses remove(owner, this), which leaves an entry belonging to another job in
		// place.
		TheSetBuilder.RUNNING.put(owner, job);
		ServerScheduler.queue(job);
		return Outcome.STARTED;
	}

	// =================================================================
	//  Ready
	// =================================================================

	@Override
	protected void onReady(ServerLevel level) {
		// Only positions tagged with this owner's hash and inside the box are collected. Tags
		// outside the box are left alone.
		int hash = PropTracker.ownerHash(owner);
		for (long key : chunkKeys()) {
			ChunkPos c = new ChunkPos(key);
			// getChunkNow gives null for a chunk that is not loaded. Such a chunk is skipped, and
			// its tagged blocks are not restored by this job.
			LevelChunk chunk = level.getChunkSource().getChunkNow(c.x, c.z);
			if (chunk == null) {
				continue;
			}
			Optional<PropData> data = chunk.getExistingData(ModAttachments.PROPS);
			if (data.isEmpty()) {
				continue;
			}
			for (BlockPos pos : data.get().ownedBy(c, hash)) {
				if (box.isInside(pos)) {
					positions.add(pos);
				}
			}
		}
		// Top-down: the Set comes apart from the highest block to the lowest.
		positions.sort((a, b) -> Integer.compare(b.getY(), a.getY()));

		SetSavedData data = SetSavedData.get(level.getServer());
		// record(owner) creates an empty record if none exists. It does not exist here only if it
		// was forgotten after start.
		SetSavedData.Record record = data.record(owner);

		// Entities belonging to this owner's Set, in and just around the box.
		for (Entity e : level.getEntitiesOfClass(Entity.class,
				new AABB(box.minX(), box.minY(), box.minZ(),
						box.maxX() + 1, box.maxY() + 1, box.maxZ() + 1).inflate(2.0D),
				e -> SetWatch.ownerOf(e).filter(owner::equals).isPresent())) {
			e.discard();
		}

		// The effigy and the page go, and the record forgets them.
		record.effigy().map(level::getEntity).ifPresent(Entity::discard);
		record.page().map(level::getEntity).ifPresent(Entity::discard);
		// Both ids are cleared even when the entity was not found in this level and so was not
		// discarded.
		record.effigy = null;
		record.page = null;
		data.setDirty();
	}

	/**
	 * The box is flattened to y 0, so only its X/Z span picks chunks. The keys are worked out
	 * again on each call from the same final box, so onReady and onComplete visit the same chunks.
	 */
	private List<Long> chunkKeys() {
		List<Long> keys = new ArrayList<>();
		for (ChunkPos c : BuildJob.chunksOf(new AABB(
				box.minX(), 0.0, box.minZ(), box.maxX(), 0.0, box.maxZ()))) {
			keys.add(c.toLong());
		}
		return keys;
	}

	// =================================================================
	//  Place
	// =================================================================

	@Override
	protected boolean place(ServerLevel level) {
		// cursor and restored keep their values between calls. A call that runs out of budget
		// returns false and the next call carries on from the same position.
		while (cursor < positions.size()) {
			// The budget is taken before cursor moves, so a refused edit never skips a position.
			if (!BlockEditBudget.take(BlockEditBudget.Channel.THE_SET)) {
				return false;
			}
			BlockPos pos = positions.get(cursor++);
			// A null entry means the position is no longer tagged. The block is left as it is and
			// is not counted in restored.
			PropData.Entry entry = PropTracker.forget(level, pos);
			if (entry != null) {
				// 50: send to clients, skip neighbour shape updates, drop nothing.
				level.setBlock(pos, entry.originalState(), 50);
				restored++;
			}
		}
		return true;
	}

	// =================================================================
	//  Finish
	// =================================================================

	@Override
	protected void onComplete(ServerLevel level) {
		TheSetBuilder.RUNNING.remove(owner, this);

		SetSavedData data = SetSavedData.get(level.getServer());
		SetSavedData.Record record = data.record(owner);

		// A repair clears status, box, dimension, discovered, blocks and dayBuilt. descentId,
		// hearth, snapshotKey and the attempt count keep their values.
		if (repair) {
			// Reset to a record that was never built.
			record.status = SetSavedData.Status.NONE;
			record.box = null;
			record.dimension = null;
			record.discovered = false;
			record.blocks = 0;
			record.dayBuilt = -1L;
		} else {
			record.status = SetSavedData.Status.REMOVED;
		}
		// An interrupted Set is clean again either way.
		record.interrupted = false;

		data.setDirty();

		// Chunks left with none of the owner's tags drop out of the tamper log.
		TamperLog log = TamperLog.get(level.getServer());
		int hash = PropTracker.ownerHash(owner);
		for (long key : chunkKeys()) {
			ChunkPos c = new ChunkPos(key);
			LevelChunk chunk = level.getChunkSource().getChunkNow(c.x, c.z);
			// A chunk that is not loaded stays in the tamper log even if it holds no tags.
			if (chunk == null) {
				continue;
			}
			// A chunk with no prop attachment counts as having none of the owner's tags.
			boolean empty = chunk.getExistingData(ModAttachments.PROPS)
					.map(d -> d.ownedBy(c, hash).isEmpty())
					.orElse(true);
			if (empty) {
				log.removePropChunk(owner, level.dimension(), c);
			}
		}

		MiraLia.LOGGER.debug(
				"[SFO] the Set of {} is struck ({} blocks restored)", ownerName, restored);

		tell(Component.translatable("miralia.command.set.removed",
				ownerName, restored), true);
	}

	@Override
	protected void onFailed(ServerLevel level, String reason) {
		TheSetBuilder.RUNNING.remove(owner, this);
		tell(Component.translatable(
				"miralia.command.set.remove_failed", ownerName), false);
	}

	@Override
	public void cancel(MinecraftServer server) {
		super.cancel(server);
		TheSetBuilder.RUNNING.remove(owner, this);
	}

	/**
	 * Without a source, as on a repair, nothing is sent.
	 */
	private void tell(Component message, boolean success) {
		if (source == null) {
			return;
		}
		try {
			// true: the success message is also broadcast to admins.
			if (success) {
				source.sendSuccess(() -> message, true);
			} else {
				source.sendFailure(message);
			}
		} catch (RuntimeException ignored) {
			// A message that cannot be delivered does not stop the strike.
		}
	}
}
