// Stand-in for Minecraft's StructureTemplate: a captured box of blocks (palette + positions + block
// entity data) in the structure NBT layout.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class StructureTemplate {
    /** Minecraft 1.21.1's data version. */
    private static final int DATA_VERSION = 3955;
    private final List<BlockInfo> blocks = new ArrayList<>();
    private Vec3i size = Vec3i.ZERO;

    public record BlockInfo(BlockPos pos, BlockState state, @Nullable CompoundTag nbt) {
    }

    /** Captures every block in the box from pos (sizes of 1 and up), skipping toIgnore; entities are not captured. */
    public void fillFromWorld(Level level, BlockPos pos, Vec3i size, boolean withEntities, @Nullable Block toIgnore) {
        if (size.getX() < 1 || size.getY() < 1 || size.getZ() < 1) return;
        blocks.clear();
        this.size = size;
        for (int y = 0; y < size.getY(); y++)
            for (int z = 0; z < size.getZ(); z++)
                for (int x = 0; x < size.getX(); x++) {
                    BlockPos at = pos.offset(x, y, z);
                    BlockState state = level.getBlockState(at);
                    if (toIgnore != null && state.is(toIgnore)) continue;
                    BlockEntity be = level.getBlockEntity(at);
                    CompoundTag nbt = null;
                    if (be != null) {
                        nbt = be.saveWithoutMetadata(level.registryAccess());
                        nbt.putString("id", BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(be.getType()).toString());
                    }
                    blocks.add(new BlockInfo(new BlockPos(x, y, z), state, nbt));
                }
    }

    public CompoundTag save(CompoundTag tag) {
        List<BlockState> palette = new ArrayList<>();
        ListTag blockList = new ListTag();
        for (BlockInfo info : blocks) {
            int id = palette.indexOf(info.state());
            if (id < 0) {
                id = palette.size();
                palette.add(info.state());
            }
            CompoundTag b = new CompoundTag();
            b.put("pos", ints(info.pos().getX(), info.pos().getY(), info.pos().getZ()));
            b.putInt("state", id);
            if (info.nbt() != null) b.put("nbt", info.nbt().copy());
            blockList.add(b);
        }
        ListTag paletteList = new ListTag();
        for (BlockState s : palette) paletteList.add(NbtUtils.writeBlockState(s));
        tag.put("blocks", blockList);
        tag.put("palette", paletteList);
        // An empty list whatever withEntities was, unlike Minecraft's template, which saves the
        // entities it captured there.
        tag.put("entities", new ListTag());
        tag.put("size", ints(size.getX(), size.getY(), size.getZ()));
        tag.putInt("DataVersion", DATA_VERSION);
        return tag;
    }

    public void load(HolderGetter<Block> blockGetter, CompoundTag tag) {
        blocks.clear();
        ListTag s = tag.getList("size", Tag.TAG_INT);
        size = s.size() == 3 ? new Vec3i(s.getInt(0), s.getInt(1), s.getInt(2)) : Vec3i.ZERO;
        ListTag paletteList = tag.getList("palette", Tag.TAG_COMPOUND);
        List<BlockState> palette = new ArrayList<>();
        for (int i = 0; i < paletteList.size(); i++) palette.add(NbtUtils.readBlockState(blockGetter, paletteList.getCompound(i)));
        ListTag blockList = tag.getList("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blockList.size(); i++) {
            CompoundTag b = blockList.getCompound(i);
            ListTag p = b.getList("pos", Tag.TAG_INT);
            int state = b.getInt("state");
            // Entries with an out-of-range palette index are dropped here, while Minecraft's
            // template reads an unknown index as air.
            if (p.size() != 3 || state < 0 || state >= palette.size()) continue;
            blocks.add(new BlockInfo(new BlockPos(p.getInt(0), p.getInt(1), p.getInt(2)), palette.get(state),
                    b.contains("nbt", Tag.TAG_COMPOUND) ? b.getCompound("nbt") : null));
        }
    }

    private static ListTag ints(int... values) {
        ListTag l = new ListTag();
        for (int v : values) l.add(IntTag.valueOf(v));
        return l;
    }
}
