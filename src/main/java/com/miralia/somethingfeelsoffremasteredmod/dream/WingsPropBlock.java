package com.miralia.somethingfeelsoffremasteredmod.dream;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A stand-in copy of another block: same properties, states, name and
 * shapes, but no loot table and none of the original's behaviour.
 */
public class WingsPropBlock extends Block {
    /**
     * The block being copied while base-class construction runs, since the
     * state definition is built before any field can be set.
     */
    private static final ThreadLocal<Block> BUILDING = new ThreadLocal<>();

    /** The block this one stands in for. */
    private final Block original;

    /** The original's state for each of our states, and the reverse. */
    private final Map<BlockState, BlockState> toOriginal = new IdentityHashMap<>();
    /**
     * Each block state is a single shared instance, so identity lookup is enough.
     */
    private final Map<BlockState, BlockState> fromOriginal = new IdentityHashMap<>();

    public WingsPropBlock(Block original) {
        // begin runs as the argument, before the base constructor. BUILDING is therefore already
        // set when that constructor calls createBlockStateDefinition.
        super(begin(original));
        // Cleared at once, so a later block built on this thread does not pick up this original.
        BUILDING.remove();
        this.original = original;

        // Each of our states starts from the original's default and takes over every property it
        // carries. The property sets are identical, so the two maps are exact inverses.
        for (BlockState ours : getStateDefinition().getPossibleStates()) {
            BlockState theirs = original.defaultBlockState();
            for (Property<?> property : ours.getProperties()) {
                theirs = copy(ours, theirs, property);
            }
            toOriginal.put(ours, theirs);
            fromOriginal.put(theirs, ours);
        }

        // The default is the state matching the original's default, not simply our first state.
        registerDefaultState(mimic(original.defaultBlockState()));
    }

    /**
     * Starts the properties from a COPY of the real block's and records which
     * block they came from, so {@link #createBlockStateDefinition} - which
     * vanilla runs from inside {@code super()}, before a field could be set -
     * finds it there.
     */
    private static BlockBehaviour.Properties begin(Block original) {
        BUILDING.set(original);
        return BlockBehaviour.Properties.ofFullCopy(original)
                .noLootTable();
    }

    private static <T extends Comparable<T>> BlockState copy(BlockState from, BlockState to, Property<T> property) {
        // A property the target lacks is skipped, and the target is left unchanged.
        return to.hasProperty(property) ? to.setValue(property, from.getValue(property)) : to;
    }

    /**
     * Adds the original's very own Property objects, so copy can move values between the two
     * blocks directly. With BUILDING unset, the block gets no properties.
     */
    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        Block copied = BUILDING.get();
        if (copied != null) builder.add(copied.getStateDefinition().getProperties().toArray(new Property[0]));
    }

    /** The block this one stands in for. */
    public Block original() {
        return original;
    }

    /** The prop state for {@code state} - the default state if there is none, never {@code null}. */
    public BlockState mimic(BlockState state) {
        // Fields are still null when this runs from inside the base constructor. Unmapped states
        // fall back to the default.
        BlockState ours = fromOriginal == null ? null : fromOriginal.get(state);
        return ours != null ? ours : defaultBlockState();
    }

    /** The real state for one of ours, so the shape methods can ask. */
    public BlockState original(BlockState state) {
        BlockState theirs = toOriginal == null ? null : toOriginal.get(state);
        if (theirs != null) return theirs;

        // Not mapped yet (still constructing): copy it over property by property
        Block target = this.original != null ? this.original : BUILDING.get();
        theirs = target.defaultBlockState();
        for (Property<?> property : state.getProperties()) {
            theirs = copy(state, theirs, property);
        }
        return theirs;
    }

    /**
     * original is null only while the base constructor runs.
     */
    @Override
    public String getDescriptionId() {
        // Named like the original
        return original == null ? super.getDescriptionId() : original.getDescriptionId();
    }

    // --- everything a block does, answered as the real one ---------------

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Every shape, light and fluid query is answered by the mapped real state.
        return original(state).getShape(level, pos, context);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return original(state).getCollisionShape(level, pos, context);
    }

    @Override
    protected VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return original(state).getVisualShape(level, pos, context);
    }

    @Override
    protected VoxelShape getInteractionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return original(state).getInteractionShape(level, pos);
    }

    @Override
    protected VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return original(state).getOcclusionShape(level, pos);
    }

    @Override
    protected VoxelShape getBlockSupportShape(BlockState state, BlockGetter level, BlockPos pos) {
        return original(state).getBlockSupportShape(level, pos);
    }

    @Override
    protected boolean useShapeForLightOcclusion(BlockState state) {
        return original(state).useShapeForLightOcclusion();
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return original(state).propagatesSkylightDown(level, pos);
    }

    @Override
    protected int getLightBlock(BlockState state, BlockGetter level, BlockPos pos) {
        return original(state).getLightBlock(level, pos);
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        return original(state).getFluidState();
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // The rotated real state is mapped back to ours. A state with no match becomes our
        // default.
        return mimic(original(state).rotate(rotation));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return mimic(original(state).mirror(mirror));
    }
}
