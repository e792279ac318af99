// Stand-in for Minecraft's Block: a block type with its state definition and default state.
package net.minecraft.world.level.block;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.ItemAbility;

public class Block extends BlockBehaviour implements ItemLike {
    public static final MapCodec<Block> CODEC = simpleCodec(Block::new);
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_INVISIBLE = 4;
    public static final int UPDATE_IMMEDIATE = 8;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_SUPPRESS_DROPS = 32;
    public static final int UPDATE_MOVE_BY_PISTON = 64;
    public static final int UPDATE_NONE = 4;
    public static final int UPDATE_ALL = 3;
    public static final int UPDATE_ALL_IMMEDIATE = 11;

    private static final List<BlockState> STATES = new ArrayList<>();
    private static final Map<BlockState, Integer> STATE_IDS = new IdentityHashMap<>();

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;
    private String descriptionId;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        stateDefinition = builder.create(BlockState::new);
        // State ids here follow the order in which Block objects are constructed, including any
        // that are never registered; Minecraft numbers states from the registered blocks.
        for (BlockState s : stateDefinition.getPossibleStates()) {
            STATE_IDS.put(s, STATES.size());
            STATES.add(s);
        }
        registerDefaultState(stateDefinition.any());
    }

    /** A codec that makes the block from default properties (block properties are not serialised here). */
    public static <B extends Block> MapCodec<B> simpleCodec(Function<BlockBehaviour.Properties, B> factory) {
        return new MapCodec<B>() {
            @Override
            public <T> DataResult<B> decode(DynamicOps<T> ops, Map<String, T> input) { return DataResult.success(factory.apply(BlockBehaviour.Properties.of())); }

            @Override
            public <T> DataResult<Map<String, T>> encode(B input, DynamicOps<T> ops, Map<String, T> out) { return DataResult.success(out); }
        };
    }

    @Override
    protected MapCodec<? extends Block> codec() { return CODEC; }

    public static int getId(@Nullable BlockState state) { return state == null ? 0 : STATE_IDS.getOrDefault(state, 0); }

    public static BlockState stateById(int id) { return id >= 0 && id < STATES.size() ? STATES.get(id) : Blocks.AIR.defaultBlockState(); }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.box(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {}

    protected final void registerDefaultState(BlockState state) { defaultBlockState = state; }

    public final BlockState defaultBlockState() { return defaultBlockState; }

    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }

    public final BlockState withPropertiesOf(BlockState from) {
        BlockState s = defaultBlockState();
        for (Property<?> p : from.getBlock().getStateDefinition().getProperties()) if (s.hasProperty(p)) s = copy(from, s, p);
        return s;
    }

    private static <T extends Comparable<T>> BlockState copy(BlockState from, BlockState to, Property<T> p) {
        return to.setValue(p, from.getValue(p));
    }

    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation key = BuiltInRegistries.BLOCK.getKey(this);
            descriptionId = "block." + key.getNamespace() + "." + key.getPath().replace('/', '.');
        }
        return descriptionId;
    }

    public MutableComponent getName() { return Component.translatable(getDescriptionId()); }

    @Override
    public Item asItem() { return Item.byBlock(this); }

    public SoundType getSoundType(BlockState state) { return properties.soundType; }

    /** NeoForge: the sound type at a position. */
    public SoundType getSoundType(BlockState state, net.minecraft.world.level.LevelReader level, BlockPos pos, @Nullable Entity entity) { return getSoundType(state); }

    public static boolean isShapeFullBlock(VoxelShape shape) {
        if (shape == Shapes.block()) return true;
        if (shape.toAabbs().size() != 1) return false;
        net.minecraft.world.phys.AABB b = shape.toAabbs().get(0);
        return b.minX <= 0 && b.minY <= 0 && b.minZ <= 0 && b.maxX >= 1 && b.maxY >= 1 && b.maxZ >= 1;
    }

    /** Runs when an entity walks on top of the block. */
    public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {}

    /** Runs as a player breaks the block; the state returned is the one that is broken. */
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, net.minecraft.world.entity.player.Player player) { return state; }

    /** Runs after an entity placed the block (two-block blocks place their other half here). */
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable net.minecraft.world.entity.LivingEntity placer, ItemStack stack) {}

    public float defaultDestroyTime() { return properties.destroyTime; }

    public float getExplosionResistance() { return properties.explosionResistance; }

    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) { return defaultBlockState(); }

    /** NeoForge: the state a tool turns this one into, or null. */
    @Nullable
    public BlockState getToolModifiedState(BlockState state, UseOnContext context, ItemAbility itemAbility, boolean simulate) {
        // Always null in this stub; NeoForge's default can give the stripped or flattened state
        // for axe and shovel abilities.
        return null;
    }

    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, @Nullable BlockEntity blockEntity, @Nullable Entity entity, ItemStack tool) {
        // Only the level goes into the loot params; Minecraft also adds origin, tool, block state,
        // block entity and breaking entity, so tool-dependent loot such as silk touch cannot see
        // the tool here.
        return state.getDrops(new LootParams.Builder(level));
    }

    /** The block's drops as item entities; NeoForge posts BlockDropsEvent, whose drops (unless canceled) are spawned. */
    public static void dropResources(BlockState state, Level level, BlockPos pos, @Nullable BlockEntity blockEntity, @Nullable Entity entity, ItemStack tool) {
        if (!(level instanceof ServerLevel server)) return;
        List<ItemEntity> drops = new ArrayList<>();
        for (ItemStack s : getDrops(state, server, pos, blockEntity, entity, tool)) {
            if (s.isEmpty()) continue;
            ItemEntity item = new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, s);
            item.setDefaultPickUpDelay();
            drops.add(item);
        }
        var event = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.BlockDropsEvent(server, pos, state, blockEntity, drops, entity, tool));
        // Unlike Minecraft, no spawnAfterBreak call and no experience drop follow the spawned
        // items.
        if (!event.isCanceled()) for (ItemEntity item : event.getDrops()) level.addFreshEntity(item);
    }

    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        // Unlike Minecraft, this ignores the doTileDrops game rule and spawns the item at the
        // exact block centre, without a random offset.
        if (level.isClientSide() || stack.isEmpty()) return;
        ItemEntity item = new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
    }

    @Override
    public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }
}
