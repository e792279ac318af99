// Stand-in (skeleton, to be filled): net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent.
package net.neoforged.neoforge.capabilities;

public class RegisterCapabilitiesEvent {
}
