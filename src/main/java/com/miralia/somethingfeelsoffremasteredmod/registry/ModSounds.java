/*
 * Registers the mod's sound events through one NeoForge deferred register under the miralia
 * namespace, and keeps a map from id to holder in insertion order beside it. Each static holder
 * field is produced by the private register(String), which adds a lazy sound supplier to
 * SOUND_EVENTS and records the holder in BY_ID during class initialization. So the map is full
 * before any static method body here runs. byId, prompterWord and all read that map. The public
 * register(IEventBus) must receive the mod event bus so the deferred entries are created and the
 * holders can resolve.
 */
package com.miralia.somethingfeelsoffremasteredmod.registry;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * All of the mod's sound events. Each one is registered as a <b>variable-range</b>
 * sound event and indexed by its id.
 */
public final class ModSounds {
    private ModSounds() { }

    /** The mod's sound registry. */
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(Registries.SOUND_EVENT, "miralia");

    /** Id -> holder index, in registration order. */
    private static final Map<String, DeferredHolder<SoundEvent, SoundEvent>> BY_ID = new LinkedHashMap<>();

    /**
     * Called only from the static field initializers below, which run in textual order during
     * class initialization; SOUND_EVENTS and BY_ID are declared above them, so both already exist
     * here. Moving either declaration below the first holder field would leave it null at the
     * first call and fail class initialization with a NullPointerException.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> register(String id) {
        // Uses the same namespace as SOUND_EVENTS, so the event's location matches the holder id;
        // "hearth_hum" gives miralia:hearth_hum.
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath("miralia", id);
        // The supplier is stored, not run: the SoundEvent is built later when the registry fires,
        // using the captured location. A variable-range event has no fixed hearing distance; its
        // range follows the volume it is played at.
        DeferredHolder<SoundEvent, SoundEvent> holder = SOUND_EVENTS.register(id,
                () -> SoundEvent.createVariableRangeEvent(location));
        // The map entry is written only after SOUND_EVENTS.register returns, so an id whose
        // registration throws never reaches BY_ID. The returned holder is the same object stored
        // in the map, so a field and byId give identical instances.
        BY_ID.put(id, holder);
        return holder;
    }

    /** Looks a sound up by its id; empty if no sound with that id is registered. */
    public static Optional<DeferredHolder<SoundEvent, SoundEvent>> byId(String id) {
        // Calling this static method first initializes the class, so every holder field has
        // already been put into BY_ID. Ids must match exactly: "hearth_hum" finds HEARTH_HUM,
        // while "Hearth_Hum", "miralia:hearth_hum" or null give an empty Optional.
        return Optional.ofNullable(BY_ID.get(id));
    }

    /** Unmodifiable view of all registered sounds, keyed by id. */
    public static Map<String, DeferredHolder<SoundEvent, SoundEvent>> all() {
        // A live read-only view rather than a copy: it iterates in registration order, starting
        // with hearth_hum, and calling put or remove on it throws UnsupportedOperationException.
        return Collections.unmodifiableMap(BY_ID);
    }

    /** The prompter sound for the given word (id {@code prompter_<word>}). */
    public static Optional<DeferredHolder<SoundEvent, SoundEvent>> prompterWord(String word) {
        // Builds the id by plain concatenation: "left" gives prompter_left and returns
        // PROMPTER_LEFT. "LEFT" or an unknown word gives an empty Optional, and null becomes
        // "prompter_null", which also gives an empty Optional.
        return byId("prompter_" + word);
    }

    /**
     * Each declaration below runs register(String) once, in source order, and that order fixes the
     * sound's position in BY_ID and in all().
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> HEARTH_HUM =
            register("hearth_hum");
    public static final DeferredHolder<SoundEvent, SoundEvent> FLAT_WIND =
            register("flat_wind");
    public static final DeferredHolder<SoundEvent, SoundEvent> WINGS_ROOM_TONE =
            register("wings_room_tone");
    public static final DeferredHolder<SoundEvent, SoundEvent> DESCENT_DRONE =
            register("descent_drone");
    public static final DeferredHolder<SoundEvent, SoundEvent> TUNNEL_PRESSURE =
            register("tunnel_pressure");
    public static final DeferredHolder<SoundEvent, SoundEvent> DREAM_UNDERWATER =
            register("dream_underwater");
    public static final DeferredHolder<SoundEvent, SoundEvent> WHISPER_BED =
            register("whisper_bed");
    public static final DeferredHolder<SoundEvent, SoundEvent> AUDIENCE_MURMUR =
            register("audience_murmur");
    public static final DeferredHolder<SoundEvent, SoundEvent> KETTLE_SIMMER =
            register("kettle_simmer");
    public static final DeferredHolder<SoundEvent, SoundEvent> GHOST_LIGHT_HUM =
            register("ghost_light_hum");
    public static final DeferredHolder<SoundEvent, SoundEvent> HEARTBEAT_SLOW =
            register("heartbeat_slow");
    public static final DeferredHolder<SoundEvent, SoundEvent> HOLLOW_TONE =
            register("hollow_tone");

    public static final DeferredHolder<SoundEvent, SoundEvent> BREATH_BEHIND =
            register("breath_behind");
    public static final DeferredHolder<SoundEvent, SoundEvent> ALMOST_NAME =
            register("almost_name");

    /**
     * Ids go unchanged into ResourceLocation.fromNamespaceAndPath, so they must keep to valid path
     * characters such as lowercase letters, digits and underscores. An id with an uppercase letter
     * or a space would throw during class initialization and break every sound here.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> KNOCK_THREE =
            register("knock_three");
    public static final DeferredHolder<SoundEvent, SoundEvent> FLOORBOARD_CREAK =
            register("floorboard_creak");
    public static final DeferredHolder<SoundEvent, SoundEvent> CLOTH_SHIFT =
            register("cloth_shift");
    public static final DeferredHolder<SoundEvent, SoundEvent> HANDLE_RATTLE =
            register("handle_rattle");
    public static final DeferredHolder<SoundEvent, SoundEvent> BED_CREAK =
            register("bed_creak");

    public static final DeferredHolder<SoundEvent, SoundEvent> SINGLE_CLAP =
            register("single_clap");
    public static final DeferredHolder<SoundEvent, SoundEvent> AUDIENCE_TURN =
            register("audience_turn");
    public static final DeferredHolder<SoundEvent, SoundEvent> TAPE_PEEL =
            register("tape_peel");
    public static final DeferredHolder<SoundEvent, SoundEvent> PENCIL_SCRATCH =
            register("pencil_scratch");
    public static final DeferredHolder<SoundEvent, SoundEvent> PAGE_TURN =
            register("page_turn");

    public static final DeferredHolder<SoundEvent, SoundEvent> STAGE_BELL =
            register("stage_bell");
    public static final DeferredHolder<SoundEvent, SoundEvent> CURTAIN_DRAW =
            register("curtain_draw");
    public static final DeferredHolder<SoundEvent, SoundEvent> HOUSE_LIGHTS_DOWN =
            register("house_lights_down");
    public static final DeferredHolder<SoundEvent, SoundEvent> THE_SLAM =
            register("the_slam");
    public static final DeferredHolder<SoundEvent, SoundEvent> WORLD_RETURNS =
            register("world_returns");
    public static final DeferredHolder<SoundEvent, SoundEvent> DOLLY_ZOOM =
            register("dolly_zoom");
    public static final DeferredHolder<SoundEvent, SoundEvent> EAR_RING =
            register("ear_ring");

    public static final DeferredHolder<SoundEvent, SoundEvent> PASS_SHIFT =
            register("pass_shift");
    public static final DeferredHolder<SoundEvent, SoundEvent> STONE_SCRATCH =
            register("stone_scratch");

    public static final DeferredHolder<SoundEvent, SoundEvent> WAKE_GASP =
            register("wake_gasp");
    public static final DeferredHolder<SoundEvent, SoundEvent> PARALYSIS_PRESSURE =
            register("paralysis_pressure");

    public static final DeferredHolder<SoundEvent, SoundEvent> GHOST_LIGHT_DIE =
            register("ghost_light_die");

    public static final DeferredHolder<SoundEvent, SoundEvent> STRIKE_SET =
            register("strike_set");

    // --- Prompter words (looked up by prompterWord) ---------------------------------

    public static final DeferredHolder<SoundEvent, SoundEvent> PROMPTER_WHISPER =
            register("prompter_whisper");
    /**
     * prompterWord finds these only through the shared prompter_ prefix, so a new word needs only
     * a holder registered with that prefix here. The lookup goes through BY_ID and has no list of
     * words to update.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> PROMPTER_LEFT =
            register("prompter_left");
    public static final DeferredHolder<SoundEvent, SoundEvent> PROMPTER_RIGHT =
            register("prompter_right");
    public static final DeferredHolder<SoundEvent, SoundEvent> PROMPTER_UP =
            register("prompter_up");
    public static final DeferredHolder<SoundEvent, SoundEvent> PROMPTER_DOWN =
            register("prompter_down");
    public static final DeferredHolder<SoundEvent, SoundEvent> PROMPTER_CHEST =
            register("prompter_chest");
    public static final DeferredHolder<SoundEvent, SoundEvent> PROMPTER_BED =
            register("prompter_bed");
    public static final DeferredHolder<SoundEvent, SoundEvent> PROMPTER_DOOR =
            register("prompter_door");
    public static final DeferredHolder<SoundEvent, SoundEvent> PROMPTER_EAT =
            register("prompter_eat");
    public static final DeferredHolder<SoundEvent, SoundEvent> PROMPTER_JUMP =
            register("prompter_jump");
    public static final DeferredHolder<SoundEvent, SoundEvent> PROMPTER_STOP =
            register("prompter_stop");
    public static final DeferredHolder<SoundEvent, SoundEvent> PROMPTER_HOME =
            register("prompter_home");
    public static final DeferredHolder<SoundEvent, SoundEvent> PROMPTER_AGAIN =
            register("prompter_again");

    // --- Spoken lines ---------------------------------------------------------------

    public static final DeferredHolder<SoundEvent, SoundEvent> LINE_REQUEST =
            register("line_request");
    /**
     * These share the line_ prefix but, unlike the prompter words, have no lookup helper; callers
     * reach them through these fields, byId with the full id, or all.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> LINE_PLACES =
            register("line_places");
    public static final DeferredHolder<SoundEvent, SoundEvent> LINE_I_KNOW_THIS_PART =
            register("line_i_know_this_part");
    public static final DeferredHolder<SoundEvent, SoundEvent> LINE_THAT_WAS_ME =
            register("line_that_was_me");
    public static final DeferredHolder<SoundEvent, SoundEvent> LINE_TAKE_IT_FROM_HERE =
            register("line_take_it_from_here");
    public static final DeferredHolder<SoundEvent, SoundEvent> LINE_YOU_CAN_GO =
            register("line_you_can_go");

    // --- Music ----------------------------------------------------------------------

    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_REHEARSAL =
            register("music_rehearsal");
    /**
     * Registered like every other sound in this class as a variable-range event.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_LAST_LIGHT =
            register("music_last_light");
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_CURTAIN_CALL =
            register("music_curtain_call");

    // --- Foley: footsteps, mining, doors, chest, armor, hurt ------------------------

    public static final DeferredHolder<SoundEvent, SoundEvent> HONEST_FOOTSTEPS_STONE =
            register("honest_footsteps_stone");
    /**
     * One holder per surface or material, each with its own id. No code in this class maps blocks,
     * items or damage to these sounds, so choosing among them is left to callers.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> HONEST_FOOTSTEPS_WOOD =
            register("honest_footsteps_wood");
    public static final DeferredHolder<SoundEvent, SoundEvent> HONEST_FOOTSTEPS_GRASS =
            register("honest_footsteps_grass");
    public static final DeferredHolder<SoundEvent, SoundEvent> HONEST_FOOTSTEPS_GRAVEL =
            register("honest_footsteps_gravel");
    public static final DeferredHolder<SoundEvent, SoundEvent> HONEST_FOOTSTEPS_SAND =
            register("honest_footsteps_sand");
    public static final DeferredHolder<SoundEvent, SoundEvent> HONEST_FOOTSTEPS_DEEPSLATE =
            register("honest_footsteps_deepslate");
    public static final DeferredHolder<SoundEvent, SoundEvent> HONEST_FOOTSTEPS_WOOL =
            register("honest_footsteps_wool");
    public static final DeferredHolder<SoundEvent, SoundEvent> HONEST_FOOTSTEPS_SNOW =
            register("honest_footsteps_snow");
    public static final DeferredHolder<SoundEvent, SoundEvent> HONEST_MINING_STONE =
            register("honest_mining_stone");
    public static final DeferredHolder<SoundEvent, SoundEvent> HONEST_MINING_DEEPSLATE =
            register("honest_mining_deepslate");
    public static final DeferredHolder<SoundEvent, SoundEvent> HONEST_DOOR_WOOD =
            register("honest_door_wood");
    public static final DeferredHolder<SoundEvent, SoundEvent> HONEST_DOOR_IRON =
            register("honest_door_iron");
    public static final DeferredHolder<SoundEvent, SoundEvent> HONEST_CHEST =
            register("honest_chest");
    public static final DeferredHolder<SoundEvent, SoundEvent> HONEST_ARMOR_LEATHER =
            register("honest_armor_leather");
    public static final DeferredHolder<SoundEvent, SoundEvent> HONEST_ARMOR_CHAIN =
            register("honest_armor_chain");
    public static final DeferredHolder<SoundEvent, SoundEvent> HONEST_ARMOR_IRON =
            register("honest_armor_iron");
    public static final DeferredHolder<SoundEvent, SoundEvent> HONEST_ARMOR_GOLD =
            register("honest_armor_gold");
    public static final DeferredHolder<SoundEvent, SoundEvent> HONEST_ARMOR_DIAMOND =
            register("honest_armor_diamond");
    public static final DeferredHolder<SoundEvent, SoundEvent> HONEST_ARMOR_NETHERITE =
            register("honest_armor_netherite");
    public static final DeferredHolder<SoundEvent, SoundEvent> HONEST_HURT =
            register("honest_hurt");

    /** Number of registered sounds. */
    public static final int COUNT = 79;

    /** Wire the registry into the mod event bus. */
    public static void register(IEventBus modBus) {
        // This overloads the private register(String), and the bus parameter picks this one.
        // Calling it initializes the class first, so every holder field is already added to
        // SOUND_EVENTS before the register is attached to the bus. The holders resolve to
        // SoundEvent instances only once that bus fires its registration event.
        SOUND_EVENTS.register(modBus);
    }
}
