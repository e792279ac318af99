// Stand-in (skeleton, to be filled): net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent.
package net.neoforged.neoforge.client.event;

public class RegisterDimensionSpecialEffectsEvent {
}
