// Stand-in (skeleton, to be filled): net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent.
package net.neoforged.fml.event.lifecycle;

public class FMLCommonSetupEvent {
}
