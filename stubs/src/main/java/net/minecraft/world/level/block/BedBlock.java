// Stand-in for Minecraft's BedBlock: one half (head or foot) of a two-block bed, placed on a solid block.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BedBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<BedPart> PART = BlockStateProperties.BED_PART;
    public static final BooleanProperty OCCUPIED = BlockStateProperties.OCCUPIED;
    private static final VoxelShape SHAPE = Block.box(0.0, 0.0, 0.0, 16.0, 9.0, 16.0);

    public BedBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(PART, BedPart.FOOT).setValue(OCCUPIED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING, PART, OCCUPIED); }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return SHAPE; }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction f = context.getHorizontalDirection();
        BlockPos head = context.getClickedPos().relative(f);
        // Only the head spot is checked for replaceability; Minecraft also requires that spot to
        // be inside the world border.
        return context.getLevel().getBlockState(head).canBeReplaced(context) ? defaultBlockState().setValue(FACING, f) : null;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) { return level.getBlockState(pos.below()).isSolid(); }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // Runs on client and server alike and sends no neighbour shape updates; Minecraft places
        // the head half only on the server and then updates neighbours.
        level.setBlock(pos.relative(state.getValue(FACING)), state.setValue(PART, BedPart.HEAD), Block.UPDATE_ALL);
    }

    /** Using a bed lies the player down in its head half (the reasons it can't go to the action bar). */
    @Override
    protected net.minecraft.world.InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, net.minecraft.world.entity.player.Player player,
            net.minecraft.world.phys.BlockHitResult hit) {
        // Unlike Minecraft, nothing explodes in dimensions where beds cannot set spawn, and no
        // sleeping villager is woken out of an occupied bed.
        if (!(player instanceof net.minecraft.server.level.ServerPlayer sp)) return net.minecraft.world.InteractionResult.CONSUME;
        BlockPos head = state.getValue(PART) == BedPart.HEAD ? pos : pos.relative(state.getValue(FACING));
        if (!level.getBlockState(head).is(this)) return net.minecraft.world.InteractionResult.CONSUME;
        if (level.getBlockState(head).getValue(OCCUPIED)) {
            sp.displayClientMessage(net.minecraft.network.chat.Component.translatable("block.minecraft.bed.occupied"), true);
            return net.minecraft.world.InteractionResult.SUCCESS;
        }
        sp.startSleepInBed(head);
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    /** A half whose partner is gone becomes air. */
    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        if (direction != getConnectedDirection(state)) return state;
        return neighbor.is(this) && neighbor.getValue(PART) != state.getValue(PART)
                ? state.setValue(OCCUPIED, neighbor.getValue(OCCUPIED)) : Blocks.AIR.defaultBlockState();
    }

    /** A free spot beside the bed: floor below that holds, room for the entity's body above it. */
    public static Optional<Vec3> findStandUpPosition(EntityType<?> type, CollisionGetter level, BlockPos pos, Direction facing, float yaw) {
        int height = (int) Math.ceil(type.getDimensions().height());
        // The yaw argument is unused here; Minecraft uses it to choose which side of the bed is
        // tried first.
        for (Direction side : new Direction[] {facing.getClockWise(), facing.getCounterClockWise(), facing, facing.getOpposite()}) {
            for (BlockPos at : new BlockPos[] {pos.relative(side), pos.relative(side).relative(facing.getOpposite())}) {
                BlockPos floor = at.below();
                if (!level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)) continue;
                AABB body = new AABB(at.getX() + 0.2, at.getY(), at.getZ() + 0.2, at.getX() + 0.8, at.getY() + height, at.getZ() + 0.8);
                if (level.noCollision(body)) return Optional.of(Vec3.atBottomCenterOf(at));
            }
        }
        return Optional.empty();
    }

    /** The direction from this half to the other half. */
    public static Direction getConnectedDirection(BlockState state) {
        Direction f = state.getValue(FACING);
        return state.getValue(PART) == BedPart.HEAD ? f.getOpposite() : f;
    }
}
