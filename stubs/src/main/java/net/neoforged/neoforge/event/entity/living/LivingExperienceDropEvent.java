// Stand-in (skeleton, to be filled): net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent.
package net.neoforged.neoforge.event.entity.living;

public class LivingExperienceDropEvent {
}
