// Stand-in for Minecraft's BlockBehaviour: a block's settings (Properties) and the overridable per-state behaviour.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.MapCodec;
import java.util.List;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Default per-state behaviour that BlockState calls through to, read from Properties flags;
 * several defaults use simple flag rules where Minecraft inspects shapes or loot tables.
 */
public abstract class BlockBehaviour {
    public final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    protected abstract MapCodec<? extends Block> codec();

    public Properties properties() { return properties; }

    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    protected FluidState getFluidState(BlockState state) { return Fluids.EMPTY.defaultFluidState(); }

    protected boolean canBeReplaced(BlockState state) { return properties.replaceable; }

    /** Replaceable blocks give way to a placement, unless the item places this very block. */
    protected boolean canBeReplaced(BlockState state, BlockPlaceContext context) {
        return properties.replaceable && (context.getItemInHand().isEmpty() || context.getItemInHand().getItem() != asItemOf(state));
    }

    private static net.minecraft.world.item.Item asItemOf(BlockState state) { return state.getBlock().asItem(); }

    protected boolean canBeReplaced(BlockState state, Fluid fluid) { return properties.replaceable || !properties.hasCollision; }

    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) { return true; }

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return Shapes.block(); }

    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return properties.hasCollision ? getShape(state, level, pos, context) : Shapes.empty();
    }

    protected VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return getCollisionShape(state, level, pos, context);
    }

    protected VoxelShape getInteractionShape(BlockState state, BlockGetter level, BlockPos pos) { return Shapes.empty(); }

    protected VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return properties.canOcclude ? getShape(state, level, pos, CollisionContext.empty()) : Shapes.empty();
    }

    protected VoxelShape getBlockSupportShape(BlockState state, BlockGetter level, BlockPos pos) {
        return getCollisionShape(state, level, pos, CollisionContext.empty());
    }

    protected boolean useShapeForLightOcclusion(BlockState state) { return false; }

    /**
     * Uses canOcclude where Minecraft asks whether the shape is not a full block, so a full cube
     * made with noOcclusion lets skylight through here but not there.
     */
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return !properties.canOcclude && state.getFluidState().isEmpty();
    }

    /**
     * Any occluding block gives 15 here; Minecraft gives the level's maximum only when the state
     * renders solid (occluding with a full occlusion shape), otherwise 0 or 1.
     */
    protected int getLightBlock(BlockState state, BlockGetter level, BlockPos pos) {
        return propagatesSkylightDown(state, level, pos) ? 0 : properties.canOcclude ? 15 : 1;
    }

    protected BlockState rotate(BlockState state, Rotation rotation) { return state; }

    protected BlockState mirror(BlockState state, Mirror mirror) { return state; }

    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {}

    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (state.hasBlockEntity() && !state.is(newState.getBlock())) level.removeBlockEntity(pos);
    }

    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        return state;
    }

    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {}

    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}

    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) { tick(state, level, pos, random); }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    protected boolean triggerEvent(BlockState state, Level level, BlockPos pos, int id, int param) { return false; }

    /**
     * No loot table is read: a block drops one of its own item unless noLootTable is set or it has
     * no item, whereas Minecraft rolls the block's loot table with these params.
     */
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        if (properties.noLootTable || state.isAir() || state.getBlock().asItem() == net.minecraft.world.item.Items.AIR) return List.of();
        return List.of(new ItemStack(state.getBlock().asItem()));
    }

    /** Plain rule: a block drops itself from a blast unless it has no loot. */
    protected boolean canDropFromExplosion(BlockState state, BlockGetter level, BlockPos pos, Explosion explosion) {
        return !properties.noLootTable;
    }

    protected BlockState rotate(BlockState state, LevelAccessor level, BlockPos pos, Rotation rotation) { return rotate(state, rotation); }

    public static class Properties {
        public MapColor mapColor = MapColor.NONE;
        public boolean hasCollision = true;
        public boolean canOcclude = true;
        public boolean isAir;
        public boolean liquid;
        public boolean replaceable;
        public boolean isRandomlyTicking;
        public boolean requiresCorrectToolForDrops;
        public boolean noLootTable;
        public float destroyTime;
        public float explosionResistance;
        public SoundType soundType = SoundType.STONE;
        public ToIntFunction<BlockState> lightEmission = s -> 0;
        public PushReaction pushReaction = PushReaction.NORMAL;

        private Properties() {}

        public static Properties of() { return new Properties(); }

        public static Properties ofFullCopy(BlockBehaviour block) {
            Properties p = ofLegacyCopy(block);
            p.pushReaction = block.properties.pushReaction;
            return p;
        }

        public static Properties ofLegacyCopy(BlockBehaviour block) {
            Properties o = block.properties, p = new Properties();
            p.mapColor = o.mapColor;
            p.hasCollision = o.hasCollision;
            p.canOcclude = o.canOcclude;
            p.isAir = o.isAir;
            p.liquid = o.liquid;
            p.replaceable = o.replaceable;
            p.isRandomlyTicking = o.isRandomlyTicking;
            p.requiresCorrectToolForDrops = o.requiresCorrectToolForDrops;
            p.noLootTable = o.noLootTable;
            p.destroyTime = o.destroyTime;
            p.explosionResistance = o.explosionResistance;
            p.soundType = o.soundType;
            p.lightEmission = o.lightEmission;
            return p;
        }

        public Properties mapColor(MapColor color) { mapColor = color; return this; }

        public Properties noCollission() { hasCollision = false; canOcclude = false; return this; }

        public Properties noOcclusion() { canOcclude = false; return this; }

        public Properties air() { isAir = true; return this; }

        public Properties liquid() { liquid = true; return this; }

        public Properties replaceable() { replaceable = true; return this; }

        public Properties randomTicks() { isRandomlyTicking = true; return this; }

        public Properties requiresCorrectToolForDrops() { requiresCorrectToolForDrops = true; return this; }

        public Properties noLootTable() { noLootTable = true; return this; }

        public Properties instabreak() { return strength(0.0F); }

        public Properties strength(float strength) { return strength(strength, strength); }

        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }

        public Properties destroyTime(float time) { destroyTime = time; return this; }

        public Properties explosionResistance(float resistance) { explosionResistance = Math.max(0.0F, resistance); return this; }

        public Properties sound(SoundType type) { soundType = type; return this; }

        public Properties lightLevel(ToIntFunction<BlockState> emission) { lightEmission = emission; return this; }

        public Properties pushReaction(PushReaction reaction) { pushReaction = reaction; return this; }
    }
}
