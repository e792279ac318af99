// Stand-in for NeoForge's RegisterCapabilitiesEvent: posted on the mod bus; providers are asked in the order registered.
package net.neoforged.neoforge.capabilities;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterCapabilitiesEvent extends Event implements IModBusEvent {
    /**
     * An empty blocks array registers nothing here, whereas NeoForge throws
     * IllegalArgumentException for it.
     */
    public <T, C> void registerBlock(BlockCapability<T, C> capability, IBlockCapabilityProvider<T, C> provider, Block... blocks) {
        for (Block b : blocks) capability.register(b, provider);
    }

    public <T, C, E extends Entity> void registerEntity(EntityCapability<T, C> capability, EntityType<E> type,
            ICapabilityProvider<? super E, C, T> provider) {
        capability.register(type, provider);
    }
}
