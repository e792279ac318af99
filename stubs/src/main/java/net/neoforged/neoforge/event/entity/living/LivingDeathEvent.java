// Stand-in (skeleton, to be filled): net.neoforged.neoforge.event.entity.living.LivingDeathEvent.
package net.neoforged.neoforge.event.entity.living;

public class LivingDeathEvent {
}
