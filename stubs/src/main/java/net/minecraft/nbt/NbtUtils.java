// Stand-in for Minecraft's NbtUtils: NBT helpers for UUIDs, block positions and block states.
package net.minecraft.nbt;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.UUIDUtil;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class NbtUtils {
    private NbtUtils() {}

    public static IntArrayTag createUUID(UUID id) { return new IntArrayTag(UUIDUtil.uuidToIntArray(id)); }

    public static UUID loadUUID(Tag tag) {
        if (!(tag instanceof IntArrayTag a) || a.getAsIntArray().length != 4)
            throw new IllegalArgumentException("Expected UUID-Tag to be of type IntArrayTag with 4 ints, but found " + tag);
        return UUIDUtil.uuidFromIntArray(a.getAsIntArray());
    }

    public static Tag writeBlockPos(BlockPos pos) { return new IntArrayTag(new int[]{pos.getX(), pos.getY(), pos.getZ()}); }

    public static Optional<BlockPos> readBlockPos(CompoundTag tag, String key) {
        int[] a = tag.getIntArray(key);
        return a.length == 3 ? Optional.of(new BlockPos(a[0], a[1], a[2])) : Optional.empty();
    }

    public static CompoundTag writeBlockState(BlockState state) {
        return (CompoundTag) BlockState.CODEC.encodeStart(NbtOps.INSTANCE, state).getOrThrow();
    }

    /** Unknown blocks read as air, as in the game. */
    public static BlockState readBlockState(HolderGetter<Block> blocks, CompoundTag tag) {
        if (!tag.contains("Name", Tag.TAG_STRING)) return Blocks.AIR.defaultBlockState();
        // The blocks argument is ignored here, and BlockState.CODEC resolves the name; the game
        // looks the name up in blocks and reads each entry of Properties on its own.
        return BlockState.CODEC.parse(NbtOps.INSTANCE, tag).result().orElse(Blocks.AIR.defaultBlockState());
    }
}
