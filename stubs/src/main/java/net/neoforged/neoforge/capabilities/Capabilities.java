// Stand-in for NeoForge's Capabilities: the item-handler capabilities; containers answer through InvWrapper by default.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.wrapper.InvWrapper;

public final class Capabilities {
    public static final class ItemHandler {
        /**
         * The side is ignored here, so any Container block entity gets a whole-inventory
         * InvWrapper, unlike NeoForge.
         */
        public static final BlockCapability<IItemHandler, Direction> BLOCK = new BlockCapability<>(
                (level, pos, state, blockEntity, side) -> blockEntity instanceof Container c ? new InvWrapper(c) : null);
        public static final EntityCapability<IItemHandler, Void> ENTITY = new EntityCapability<>(
                (entity, ctx) -> entity instanceof Container c ? new InvWrapper(c) : null);
        public static final EntityCapability<IItemHandler, Direction> ENTITY_AUTOMATION = new EntityCapability<>(
                (entity, ctx) -> entity instanceof Container c ? new InvWrapper(c) : null);
    }
}
