package com.miralia.somethingfeelsoffremasteredmod.world.set;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.BuildJob;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The record of the Set: one entry per player, kept in the overworld's data
 * storage.
 */
public final class SetSavedData extends SavedData {

	/**
	 * Written on save. load does not read it.
	 */
	public static final int VERSION = 1;
	public static final String NAME = "miralia_set";

	/** Where the build stands. */
	public enum Status {
		/** No Set. */
		NONE,
		/** Being built. */
		BUILDING,
		/** Built, and standing. */
		BUILT,
		/** Built and torn out. */
		REMOVED;

		/**
		 * A missing or unknown name falls back to NONE rather than failing the load.
		 */
		static Status byName(String name) {
			for (Status s : values()) {
				if (s.name().equals(name)) {
					return s;
				}
			}
			return NONE;
		}
	}

	/** One player's Set. Mutable; lives in {@link #records}. */
	public static final class Record {

		Status status = Status.NONE;
		/** The descent id stored with the Set. */
		long descentId;
		/** The dimension it was built in, if it has been. */
		@Nullable ResourceKey<Level> dimension;
		/** The box it occupies. Absent until first built. */
		@Nullable BoundingBox box;
		/** The hearth position, if any. */
		@Nullable BlockPos hearth;
		/** The snapshot key the build used; blank if none. */
		String snapshotKey = "";
		/** The game day it was built, {@code -1} if never. */
		long dayBuilt = -1L;
		/** Number of blocks in the Set. */
		int blocks;
		/** The effigy entity, if any. */
		@Nullable UUID effigy;
		/** The page entity, if any. */
		@Nullable UUID page;
		/** Whether the owner has discovered it. */
		boolean discovered;
		/** The game day attempts were last counted on. */
		long attemptDay = -1L;
		/** Attempts counted on {@link #attemptDay}. */
		int attempts;
		/** A build was cut off part-way. */
		boolean interrupted;

		// --- read side ---

		public Status status() { return status; }
		public long descentId() { return descentId; }
		public Optional<ResourceKey<Level>> dimension() { return Optional.ofNullable(dimension); }
		public Optional<BoundingBox> box() { return Optional.ofNullable(box); }
		public Optional<BlockPos> hearth() { return Optional.ofNullable(hearth); }
		public String snapshotKey() { return snapshotKey; }
		public long dayBuilt() { return dayBuilt; }
		public int blocks() { return blocks; }
		public Optional<UUID> effigy() { return Optional.ofNullable(effigy); }
		public Optional<UUID> page() { return Optional.ofNullable(page); }
		public boolean discovered() { return discovered; }
		public boolean interrupted() { return interrupted; }

		/** Whether the Set stands right now in {@link #dimension}. A
		 *  {@code BUILDING} record counts: its dimension and box were
		 *  chosen up front. */
		public boolean standing() {
			// The status alone is not enough: a BUILT record that has lost its box or dimension
			// does not stand.
			return (status == Status.BUILT || status == Status.BUILDING)
					&& box != null && dimension != null;
		}

		/** The centre block of the box, in its dimension. */
		public Optional<GlobalPos> centre() {
			if (box == null || dimension == null) {
				return Optional.empty();
			}
			return Optional.of(GlobalPos.of(dimension, box.getCenter()));
		}

		/** The middle of the box, by coordinates, for pointing things at. */
		public Optional<Vec3> centreVec() {
			// The +1 measures to the far face of the max block. For minX 0 and maxX 9 the result
			// is (0 + 9 + 1) / 2.0 = 5.0, the middle of the ten blocks.
			return Optional.ofNullable(box).map(b -> new Vec3(
					(b.minX() + b.maxX() + 1) / 2.0,
					(b.minY() + b.maxY() + 1) / 2.0,
					(b.minZ() + b.maxZ() + 1) / 2.0));
		}

		public boolean contains(BlockPos pos) {
			return box != null && box.isInside(pos);
		}

		/** The chunks the box spans. */
		public List<ChunkPos> chunks() {
			if (box == null) {
				return List.of();
			}
			// Max corners are block coordinates, passed without +1.
			return com.miralia.somethingfeelsoffremasteredmod.core.schedule.BuildJob
					.chunksOf(new net.minecraft.world.phys.AABB(
							box.minX(), box.minY(), box.minZ(),
							box.maxX(), box.maxY(), box.maxZ()));
		}

		// --- attempts -----------------------------------------------------

		/** Attempts counted for the given day; {@code 0} for any other day. */
		public int attemptsOn(long day) {
			return attemptDay == day ? attempts : 0;
		}

		/**
		 * Counts one attempt on the given day, starting over on a new day.
		 */
		void countAttempt(long day) {
			// A new day starts the count over. With attemptDay 3 and attempts 2, countAttempt(4)
			// leaves attemptDay 4 and attempts 1.
			if (attemptDay != day) {
				attemptDay = day;
				attempts = 0;
			}
			attempts++;
		}

		// --- saving ---------------------------------------------------------

		CompoundTag save() {
			CompoundTag tag = new CompoundTag();
			tag.putString("status", status.name());
			tag.putLong("descent", descentId);
			// Fields that are null are left out of the tag, and load reads their absence back as
			// null.
			if (dimension != null) {
				tag.putString("dimension", dimension.location().toString());
			}
			if (box != null) {
				tag.putIntArray("box", new int[] {
						box.minX(), box.minY(), box.minZ(),
						box.maxX(), box.maxY(), box.maxZ() });
			}
			if (hearth != null) {
				tag.put("hearth", NbtUtils.writeBlockPos(hearth));
			}
			tag.putString("snapshot", snapshotKey);
			tag.putLong("day", dayBuilt);
			tag.putInt("blocks", blocks);
			if (effigy != null) {
				tag.putUUID("effigy", effigy);
			}
			if (page != null) {
				tag.putUUID("page", page);
			}
			tag.putBoolean("discovered", discovered);
			tag.putLong("attemptDay", attemptDay);
			tag.putInt("attempts", attempts);
			tag.putBoolean("interrupted", interrupted);
			return tag;
		}

		static Record load(CompoundTag tag) {
			Record r = new Record();
			r.status = Status.byName(tag.getString("status"));
			r.descentId = tag.getLong("descent");
			ResourceLocation dim = ResourceLocation.tryParse(tag.getString("dimension"));
			// A missing or unparsable dimension loads as null, so the record cannot stand.
			r.dimension = dim != null && !tag.getString("dimension").isEmpty()
					? ResourceKey.create(Registries.DIMENSION, dim) : null;
			int[] b = tag.getIntArray("box");
			// Anything other than exactly six ints loads as no box.
			r.box = b.length == 6 ? new BoundingBox(b[0], b[1], b[2], b[3], b[4], b[5]) : null;
			r.hearth = NbtUtils.readBlockPos(tag, "hearth").orElse(null);
			r.snapshotKey = tag.getString("snapshot");
			r.dayBuilt = tag.getLong("day");
			r.blocks = tag.getInt("blocks");
			r.effigy = tag.hasUUID("effigy") ? tag.getUUID("effigy") : null;
			r.page = tag.hasUUID("page") ? tag.getUUID("page") : null;
			r.discovered = tag.getBoolean("discovered");
			// A tag without a long attemptDay loads as -1, like a fresh record,
			// instead of getLong's 0.
			r.attemptDay = tag.contains("attemptDay", Tag.TAG_LONG) ? tag.getLong("attemptDay") : -1L;
			r.attempts = tag.getInt("attempts");
			r.interrupted = tag.getBoolean("interrupted");
			// A build still in flight when saved is partial: with a box it
			// counts as built but interrupted, without one as never built.
			if (r.status == Status.BUILDING) {
				// Only BUILDING is rewritten. Every other status loads as saved.
				r.status = r.box != null ? Status.BUILT : Status.NONE;
				r.interrupted = r.box != null;
			}
			return r;
		}
	}

	/**
	 * Insertion order is kept, so records save in the order they were first touched.
	 */
	private final Map<UUID, Record> records = new LinkedHashMap<>();

	public static SavedData.Factory<SetSavedData> factory() {
		// With no data-fix type, stored tags are read as they are.
		return new SavedData.Factory<>(SetSavedData::new, SetSavedData::load, null);
	}

	/** Always stored in the overworld. */
	public static SetSavedData get(MinecraftServer server) {
		// Always the overworld's storage, whatever dimension the Set is in.
		return server.overworld().getDataStorage().computeIfAbsent(factory(), NAME);
	}

	/** The record, created on first touch. */
	public Record record(UUID player) {
		// Creating a record here does not mark the data dirty. Callers that change it call
		// setDirty.
		return records.computeIfAbsent(player, u -> new Record());
	}

	/**
	 * Unlike record, this never creates an entry.
	 */
	public Optional<Record> find(UUID player) {
		return Optional.ofNullable(records.get(player));
	}

	public Collection<Map.Entry<UUID, Record>> all() {
		return Collections.unmodifiableCollection(records.entrySet());
	}

	/** Forgets a player's record entirely. */
	public void forget(UUID player) {
		if (records.remove(player) != null) {
			setDirty();
		}
	}

	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
		tag.putInt("version", VERSION);
		CompoundTag all = new CompoundTag();
		for (Map.Entry<UUID, Record> e : records.entrySet()) {
			all.put(e.getKey().toString(), e.getValue().save());
		}
		tag.put("records", all);
		return tag;
	}

	public static SetSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
		SetSavedData data = new SetSavedData();
		CompoundTag all = tag.getCompound("records");

		// Best-effort: one broken entry costs one record, not all of them.
		for (String key : all.getAllKeys()) {
			try {
				// A key that is not a UUID throws here and is skipped along with its record.
				data.records.put(UUID.fromString(key),
						Record.load(all.getCompound(key)));
			} catch (RuntimeException e) {
				MiraLia.LOGGER.warn(
						"[SFO] skipped a broken Set record '{}'", key);
			}
		}
		return data;
	}
}
