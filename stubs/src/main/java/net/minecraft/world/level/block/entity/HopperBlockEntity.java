// Stand-in for Minecraft's HopperBlockEntity: a hopper's five slots and its pull from above.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Unlike Minecraft's hopper, this stub has no cooldown and never pushes items out.
 */
public class HopperBlockEntity extends BaseContainerBlockEntity implements Hopper {
    public HopperBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.HOPPER, pos, state, 5); }

    @Override
    public double getLevelX() { return worldPosition.getX() + 0.5; }

    @Override
    public double getLevelY() { return worldPosition.getY() + 0.5; }

    @Override
    public double getLevelZ() { return worldPosition.getZ() + 0.5; }

    @Override
    public boolean isGridAligned() { return true; }

    /** Pulls one item from a container above, else picks up item entities lying just above. */
    public static boolean suckInItems(Level level, Hopper hopper) {
        BlockPos above = BlockPos.containing(hopper.getLevelX(), hopper.getLevelY() + 1.0, hopper.getLevelZ());
        // NeoForge: a block above offering an item handler (seen from below) is pulled from through that handler.
        var handler = level.getCapability(net.neoforged.neoforge.capabilities.Capabilities.ItemHandler.BLOCK, above, net.minecraft.core.Direction.DOWN);
        if (handler != null) {
            for (int i = 0; i < handler.getSlots(); i++) {
                ItemStack one = handler.extractItem(i, 1, true);
                if (!one.isEmpty() && insert(hopper, one.copy()).isEmpty()) {
                    handler.extractItem(i, 1, false);
                    return true;
                }
            }
            return false;
        }
        // Unlike Minecraft's, sided slot rules and container entities above are not consulted.
        if (level.getBlockEntity(above) instanceof Container source) {
            for (int i = 0; i < source.getContainerSize(); i++) {
                ItemStack s = source.getItem(i);
                if (s.isEmpty()) continue;
                ItemStack one = s.copyWithCount(1);
                if (insert(hopper, one).isEmpty()) {
                    source.removeItem(i, 1);
                    return true;
                }
            }
            return false;
        }
        // Unlike Minecraft's, item entities are taken even under a full block, and all entities in
        // range are handled in one call instead of stopping after the first.
        boolean moved = false;
        AABB box = new AABB(hopper.getLevelX() - 0.5, hopper.getLevelY(), hopper.getLevelZ() - 0.5,
                hopper.getLevelX() + 0.5, hopper.getLevelY() + 1.5, hopper.getLevelZ() + 0.5);
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, box, e -> e.isAlive())) {
            ItemStack rest = insert(hopper, item.getItem().copy());
            if (rest.getCount() != item.getItem().getCount()) moved = true;
            if (rest.isEmpty()) item.discard(); else item.setItem(rest);
        }
        return moved;
    }

    private static ItemStack insert(Container to, ItemStack stack) {
        for (int i = 0; i < to.getContainerSize() && !stack.isEmpty(); i++) {
            ItemStack there = to.getItem(i);
            if (there.isEmpty()) {
                to.setItem(i, stack);
                return ItemStack.EMPTY;
            }
            if (ItemStack.isSameItemSameComponents(there, stack) && there.getCount() < there.getMaxStackSize()) {
                int n = Math.min(stack.getCount(), there.getMaxStackSize() - there.getCount());
                there.grow(n);
                stack.shrink(n);
                to.setChanged();
            }
        }
        return stack;
    }
}
