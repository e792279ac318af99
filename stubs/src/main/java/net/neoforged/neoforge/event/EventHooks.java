// Stand-in (skeleton, to be filled): net.neoforged.neoforge.event.EventHooks.
package net.neoforged.neoforge.event;

public class EventHooks {
}
