// Stand-in (skeleton, to be filled): net.neoforged.neoforge.network.registration.NetworkRegistry.
package net.neoforged.neoforge.network.registration;

public class NetworkRegistry {
}
