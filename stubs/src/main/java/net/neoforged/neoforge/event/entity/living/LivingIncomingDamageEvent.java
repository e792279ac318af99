// Stand-in (skeleton, to be filled): net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent.
package net.neoforged.neoforge.event.entity.living;

public class LivingIncomingDamageEvent {
}
