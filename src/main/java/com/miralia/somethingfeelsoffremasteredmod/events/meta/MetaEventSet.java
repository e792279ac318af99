/*
 * Adds one fresh instance of each of the nine meta events to the given registry, then calls
 * MetaServerHooks.register. Each call to register repeats both steps.
 */
package com.miralia.somethingfeelsoffremasteredmod.events.meta;

import com.miralia.somethingfeelsoffremasteredmod.core.director.EventRegistry;

/**
 * Registers every meta effect and the server-side hooks they rely on.
 */
public final class MetaEventSet {

    private MetaEventSet() {}

    public static void register(EventRegistry registry) {
        registry.register(new WindowTitleEvent());
        registry.register(new TabDoubleEvent());
        registry.register(new DebugPlusOneEvent());
        registry.register(new FakeDisconnectEvent());
        registry.register(new LongSaveEvent());
        registry.register(new NativeWarningEvent());
        registry.register(new ClipboardNoteEvent());
        registry.register(new FreezeEvent());
        registry.register(new FakeCrashEvent());
        MetaServerHooks.register();
    }
}
