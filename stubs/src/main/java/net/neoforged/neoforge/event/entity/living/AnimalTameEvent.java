// Stand-in (skeleton, to be filled): net.neoforged.neoforge.event.entity.living.AnimalTameEvent.
package net.neoforged.neoforge.event.entity.living;

public class AnimalTameEvent {
}
