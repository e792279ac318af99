// Stand-in (skeleton, to be filled): net.neoforged.fml.common.EventBusSubscriber.
package net.neoforged.fml.common;

public @interface EventBusSubscriber {
    public static class Bus {}
}
