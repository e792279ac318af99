// Stand-in (skeleton, to be filled): net.neoforged.fml.event.lifecycle.FMLClientSetupEvent.
package net.neoforged.fml.event.lifecycle;

public class FMLClientSetupEvent {
}
