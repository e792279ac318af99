// Stand-in (skeleton, to be filled): net.neoforged.neoforge.event.entity.living.LivingDamageEvent.
package net.neoforged.neoforge.event.entity.living;

public class LivingDamageEvent {
    public static class Post {}
}
