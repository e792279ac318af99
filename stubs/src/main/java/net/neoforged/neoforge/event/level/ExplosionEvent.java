// Stand-in (skeleton, to be filled): net.neoforged.neoforge.event.level.ExplosionEvent.
package net.neoforged.neoforge.event.level;

public class ExplosionEvent {
    public static class Detonate {}
    public static class Start {}
}
