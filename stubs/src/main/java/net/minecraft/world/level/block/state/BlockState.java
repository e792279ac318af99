// Stand-in for Minecraft's BlockState: one combination of a block's property values; queries go to the block.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A block plus its property map; most queries forward to the block or read its Properties on every
 * call, where Minecraft caches many of them per state.
 */
public class BlockState {
    public static final Codec<BlockState> CODEC = RecordCodecBuilder.create(i -> i.group(
            ResourceLocation.CODEC.fieldOf("Name").forGetter(s -> BuiltInRegistries.BLOCK.getKey(s.getBlock())),
            Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("Properties", Map.of()).forGetter(BlockState::propertyNames)
    ).apply(i, BlockState::fromNames));

    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;
    private final StateDefinition<Block, BlockState> definition;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values, StateDefinition<Block, BlockState> definition) {
        this.owner = owner;
        this.values = values;
        this.definition = definition;
    }

    private Map<String, String> propertyNames() {
        Map<String, String> m = new LinkedHashMap<>();
        for (Property<?> p : values.keySet()) m.put(p.getName(), name(p));
        return m;
    }

    private <T extends Comparable<T>> String name(Property<T> p) { return p.getName(getValue(p)); }

    private static BlockState fromNames(ResourceLocation name, Map<String, String> props) {
        BlockState s = BuiltInRegistries.BLOCK.get(name).defaultBlockState();
        for (Map.Entry<String, String> e : props.entrySet()) {
            Property<?> p = s.getBlock().getStateDefinition().getProperty(e.getKey());
            if (p != null) s = withName(s, p, e.getValue());
        }
        return s;
    }

    private static <T extends Comparable<T>> BlockState withName(BlockState s, Property<T> p, String value) {
        return p.getValue(value).map(v -> s.setValue(p, v)).orElse(s);
    }

    public Block getBlock() { return owner; }

    public Holder<Block> getBlockHolder() { return BuiltInRegistries.BLOCK.wrapAsHolder(owner); }

    public boolean is(Block block) { return owner == block; }

    public boolean is(TagKey<Block> tag) { return getBlockHolder().is(tag); }

    public boolean isAir() { return owner.properties.isAir; }

    public Collection<Property<?>> getProperties() { return values.keySet(); }

    public <T extends Comparable<T>> boolean hasProperty(Property<T> property) { return values.containsKey(property); }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return (T) v;
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        if (!property.getPossibleValues().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
        Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(values);
        m.put(property, value);
        return definition.lookup(m);
    }

    public FluidState getFluidState() { return owner.getFluidState(this); }

    public boolean hasBlockEntity() { return owner instanceof net.minecraft.world.level.block.EntityBlock; }

    public RenderShape getRenderShape() { return owner.getRenderShape(this); }

    public SoundType getSoundType() { return owner.properties.soundType; }

    public int getLightEmission() { return owner.properties.lightEmission.applyAsInt(this); }

    public boolean canBeReplaced() { return owner.canBeReplaced(this); }

    public boolean canBeReplaced(Fluid fluid) { return owner.canBeReplaced(this, fluid); }

    /** Plain rule: a face is sturdy when the support shape is the full block. */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) { return getBlockSupportShape(level, pos) == Shapes.block(); }

    public boolean liquid() { return owner.properties.liquid; }

    public boolean blocksMotion() { return owner.properties.hasCollision && !owner.properties.isAir; }

    public boolean canOcclude() { return owner.properties.canOcclude; }

    public boolean isSolid() { return owner.properties.hasCollision && !owner.properties.isAir && !owner.properties.liquid; }

    public boolean isRandomlyTicking() { return owner.properties.isRandomlyTicking; }

    public boolean canSurvive(LevelReader level, BlockPos pos) { return owner.canSurvive(this, level, pos); }

    public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) { owner.onPlace(this, level, pos, oldState, movedByPiston); }

    public void onRemove(Level level, BlockPos pos, BlockState newState, boolean movedByPiston) { owner.onRemove(this, level, pos, newState, movedByPiston); }

    public BlockState updateShape(Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        return owner.updateShape(this, direction, neighborState, level, pos, neighborPos);
    }

    public void handleNeighborChanged(Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        owner.neighborChanged(this, level, pos, neighborBlock, neighborPos, movedByPiston);
    }

    public void tick(ServerLevel level, BlockPos pos, RandomSource random) { owner.tick(this, level, pos, random); }

    public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) { owner.randomTick(this, level, pos, random); }

    public ItemInteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return owner.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }

    public boolean triggerEvent(Level level, BlockPos pos, int id, int param) { return owner.triggerEvent(this, level, pos, id, param); }

    /** NeoForge: whether the player's tool gets this block's drops (plain rule: any pickaxe, axe, shovel or hoe will do). */
    public boolean canHarvestBlock(BlockGetter level, BlockPos pos, Player player) {
        if (!owner.properties.requiresCorrectToolForDrops) return true;
        // Matches only the item id's suffix and ignores tier and tags, so a wooden pickaxe
        // harvests any block here; NeoForge checks the player's correct tool instead.
        String item = BuiltInRegistries.ITEM.getKey(player.getMainHandItem().getItem()).getPath();
        return item.endsWith("_pickaxe") || item.endsWith("_axe") || item.endsWith("_shovel") || item.endsWith("_hoe");
    }

    public boolean isSolidRender(BlockGetter level, BlockPos pos) { return canOcclude() && Block.isShapeFullBlock(getOcclusionShape(level, pos)); }

    /** NeoForge: the sound type at a position. */
    public SoundType getSoundType(LevelReader level, BlockPos pos, @javax.annotation.Nullable net.minecraft.world.entity.Entity entity) {
        return owner.getSoundType(this, level, pos, entity);
    }

    public boolean canBeReplaced(BlockPlaceContext context) { return owner.canBeReplaced(this, context); }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) { return owner.useWithoutItem(this, level, hit.getBlockPos(), player, hit); }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return getShape(level, pos, CollisionContext.empty()); }

    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) { return owner.getShape(this, level, pos, context); }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos, CollisionContext.empty()); }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) { return owner.getCollisionShape(this, level, pos, context); }

    public VoxelShape getVisualShape(BlockGetter level, BlockPos pos, CollisionContext context) { return owner.getVisualShape(this, level, pos, context); }

    public VoxelShape getInteractionShape(BlockGetter level, BlockPos pos) { return owner.getInteractionShape(this, level, pos); }

    public VoxelShape getOcclusionShape(BlockGetter level, BlockPos pos) { return owner.getOcclusionShape(this, level, pos); }

    public VoxelShape getBlockSupportShape(BlockGetter level, BlockPos pos) { return owner.getBlockSupportShape(this, level, pos); }

    /**
     * Compares by identity with Shapes.block(), so an equal full-cube shape built another way
     * counts as not full; Minecraft compares the shapes' contents.
     */
    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos) == Shapes.block(); }

    public boolean useShapeForLightOcclusion() { return owner.useShapeForLightOcclusion(this); }

    public boolean propagatesSkylightDown(BlockGetter level, BlockPos pos) { return owner.propagatesSkylightDown(this, level, pos); }

    public int getLightBlock(BlockGetter level, BlockPos pos) { return owner.getLightBlock(this, level, pos); }

    public BlockState rotate(Rotation rotation) { return owner.rotate(this, rotation); }

    public BlockState rotate(LevelAccessor level, BlockPos pos, Rotation rotation) { return owner.rotate(this, level, pos, rotation); }

    public BlockState mirror(Mirror mirror) { return owner.mirror(this, mirror); }

    public boolean canDropFromExplosion(BlockGetter level, BlockPos pos, Explosion explosion) { return owner.canDropFromExplosion(this, level, pos, explosion); }

    public List<ItemStack> getDrops(LootParams.Builder params) { return owner.getDrops(this, params); }

    @Override
    public String toString() {
        String name = String.valueOf(BuiltInRegistries.BLOCK.getKey(owner));
        if (values.isEmpty()) return "Block{" + name + "}";
        StringBuilder b = new StringBuilder("Block{").append(name).append("}[");
        boolean first = true;
        for (Map.Entry<String, String> e : propertyNames().entrySet()) {
            if (!first) b.append(',');
            b.append(e.getKey()).append('=').append(e.getValue());
            first = false;
        }
        return b.append(']').toString();
    }
}
