package com.miralia.somethingfeelsoffremasteredmod.core.director;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.events.change.ChangeEventSet;
import com.miralia.somethingfeelsoffremasteredmod.events.meta.MetaEventSet;
import com.miralia.somethingfeelsoffremasteredmod.events.sight.SightEventSet;
import com.miralia.somethingfeelsoffremasteredmod.events.sound.SoundEventSet;
import com.miralia.somethingfeelsoffremasteredmod.events.words.WordsEventSet;
import com.miralia.somethingfeelsoffremasteredmod.understudy.UnderstudyEventSet;
import com.miralia.somethingfeelsoffremasteredmod.world.set.SetEventSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * The global event catalogue. Events register at bootstrap under a {@code snake_case} id; the
 * director picks from it. A private-constructor singleton with a one-time bootstrap and
 * bad/duplicate-id guards.
 */
public final class EventRegistry {
    /**
     * Ids must be 1–64 characters of lowercase letters, digits and underscores.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9_]{1,64}");

    private static final EventRegistry INSTANCE = new EventRegistry();
    private static boolean bootstrapped;

    /**
     * A LinkedHashMap keeps registration order for ids() and all().
     */
    private final Map<String, HorrorEvent> events = new LinkedHashMap<>();

    private EventRegistry() {}

    /** Bootstrap-once. Each event set registers its events here. */
    public static synchronized void bootstrap() {
        if (bootstrapped) {
            return;
        }
        // The flag is set before any set registers. A set that calls bootstrap again, which is
        // allowed because synchronized is reentrant, returns at once. If a set throws, bootstrap
        // is not retried.
        bootstrapped = true;
        SoundEventSet.register(INSTANCE);
        SightEventSet.register(INSTANCE);
        ChangeEventSet.register(INSTANCE);
        WordsEventSet.register(INSTANCE);
        MetaEventSet.register(INSTANCE);
        UnderstudyEventSet.register(INSTANCE);
        SetEventSet.register(INSTANCE);
        MiraLia.LOGGER.info("[SFO] {} director events registered", INSTANCE.events.size());
    }

    /** Register an event. Throws on a bad id format or a duplicate id. */
    public void register(HorrorEvent event) {
        String id = event.id();
        if (!ID.matcher(id).matches()) {
            throw new IllegalArgumentException("Bad event id '" + id + "' (snake_case, a-z 0-9 _)");
        }
        // On a duplicate, the first registration stays in place.
        if (events.putIfAbsent(id, event) != null) {
            throw new IllegalStateException("Duplicate event id '" + id + "'");
        }
    }

    public static EventRegistry instance() {
        return INSTANCE;
    }

    public static Optional<HorrorEvent> byId(String id) {
        return Optional.ofNullable(INSTANCE.events.get(id));
    }

    public static Collection<HorrorEvent> all() {
        // This is a live read-only view, so it reflects later registrations, unlike the copy from
        // ids().
        return Collections.unmodifiableCollection(INSTANCE.events.values());
    }

    /** All registered ids, in registration order. */
    public static List<String> ids() {
        return new ArrayList<>(INSTANCE.events.keySet());
    }

    /** Events of a given tier. */
    public static List<HorrorEvent> byTier(EventTier tier) {
        return INSTANCE.events.values().stream().filter(e -> e.tier() == tier).toList();
    }

    public static boolean isBootstrapped() {
        return bootstrapped;
    }
}
