// Stand-in (skeleton, to be filled): net.neoforged.neoforge.items.wrapper.EmptyItemHandler.
package net.neoforged.neoforge.items.wrapper;

public class EmptyItemHandler {
}
