// Stand-in (skeleton, to be filled): net.neoforged.neoforge.items.IItemHandler.
package net.neoforged.neoforge.items;

public class IItemHandler {
}
