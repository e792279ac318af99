// Stand-in for NeoForge's RegisterColorHandlersEvent: mods give blocks their tint functions (mod bus).
package net.neoforged.neoforge.client.event;

import java.util.Map;
import net.minecraft.client.color.block.BlockColor;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class RegisterColorHandlersEvent extends Event implements IModBusEvent {
    public static class Block extends RegisterColorHandlersEvent {
        private final Map<net.minecraft.world.level.block.Block, BlockColor> colors;

        /** The poster passes the client's map of block tints. */
        public Block(Map<net.minecraft.world.level.block.Block, BlockColor> colors) { this.colors = colors; }

        public void register(BlockColor color, net.minecraft.world.level.block.Block... blocks) {
            for (net.minecraft.world.level.block.Block b : blocks) colors.put(b, color);
        }
    }
}
