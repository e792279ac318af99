// Stand-in for FML's IExtensionPoint: marker for objects a mod hands to the loader.
package net.neoforged.fml;

public interface IExtensionPoint {
}
