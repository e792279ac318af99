// Stand-in (skeleton, to be filled): net.neoforged.neoforge.event.entity.living.LivingDropsEvent.
package net.neoforged.neoforge.event.entity.living;

public class LivingDropsEvent {
}
