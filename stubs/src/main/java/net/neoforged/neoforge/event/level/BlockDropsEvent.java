// Stand-in (skeleton, to be filled): net.neoforged.neoforge.event.level.BlockDropsEvent.
package net.neoforged.neoforge.event.level;

public class BlockDropsEvent {
}
