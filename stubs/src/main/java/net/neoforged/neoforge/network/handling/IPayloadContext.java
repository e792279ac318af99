// Stand-in (skeleton, to be filled): net.neoforged.neoforge.network.handling.IPayloadContext.
package net.neoforged.neoforge.network.handling;

public class IPayloadContext {
}
