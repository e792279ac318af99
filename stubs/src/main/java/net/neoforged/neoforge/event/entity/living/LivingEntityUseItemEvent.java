// Stand-in (skeleton, to be filled): net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent.
package net.neoforged.neoforge.event.entity.living;

public class LivingEntityUseItemEvent {
    public static class Finish {}
    public static class Start {}
}
