// Stand-in for NeoForge's RegisterKeyMappingsEvent: mods add their key mappings to the options (mod bus).
package net.neoforged.neoforge.client.event;

import java.util.List;
import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private final List<KeyMapping> mappings;

    /** The poster passes the client's list of key mappings. */
    public RegisterKeyMappingsEvent(List<KeyMapping> mappings) { this.mappings = mappings; }

    public void register(KeyMapping key) { mappings.add(key); }
}
