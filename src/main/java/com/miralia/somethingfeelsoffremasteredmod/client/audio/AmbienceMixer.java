package com.miralia.somethingfeelsoffremasteredmod.client.audio;

import com.miralia.somethingfeelsoffremasteredmod.client.ClientState;
import com.miralia.somethingfeelsoffremasteredmod.client.fx.HeldBreathMute;
import com.miralia.somethingfeelsoffremasteredmod.config.ClientConfig;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase;
import com.miralia.somethingfeelsoffremasteredmod.core.director.DirectorHooks;
import com.miralia.somethingfeelsoffremasteredmod.net.CameraEffectPayload;
import com.miralia.somethingfeelsoffremasteredmod.net.DescentSyncPayload;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModDimensions;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModEffects;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModSounds;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;

/**
 * Client ambience mixing.
 *
 * Two jobs.  Vanilla cave/mood cues on the {@code AMBIENT} source are thinned as the descent deepens:
 * scaled down where possible, otherwise randomly dropped, or dropped outright near zero.  And this
 * class runs its own looping beds (hearth hum, wind, drone, whisper, room tone, heartbeat), whose
 * targets follow the descent phase and which stand aside for silence and held breath.
 */
@EventBusSubscriber(modid = "miralia", value = Dist.CLIENT)
public final class AmbienceMixer {
    private AmbienceMixer() {}

    // ============================================================
    // Bed volumes and ducks.
    // ============================================================

    static final float HEARTH_HUM_VOLUME = 0.10F;
    static final float WINGS_ROOM_TONE_VOLUME = 0.35F;
    static final float HEARTBEAT_VOLUME = 0.22F;
    /** Kept low so the bed stays in the background. */
    static final float WHISPER_VOLUME = 0.07F;
    /**
     * Applied while ClientState.has(DescentSyncPayload.FLAG_HUSH) holds. Ducks multiply: with Uneasy as well, beds play at
     * 0.85 × 0.8 = 0.68 of their level.
     */
    static final float HUSH_DUCK = 0.85F;
    /** Applied while the player has the Uneasy effect. */
    static final float UNEASY_DUCK = 0.8F;
    /** How far the Wings room tone drops while a dream or tunnel-pressure sound is playing. */
    static final float ROOM_TONE_OVERRIDE_DUCK = 0.15F;
    /** Scale for wind and drone while inside the hearth on closing night. */
    static final float CLOSING_NIGHT_HOME = 0.35F;

    /**
     * Targets are rebuilt every 5 ticks, a quarter second at 20 ticks per second.
     */
    private static final int TARGET_INTERVAL = 5;
    /**
     * Once a bed has been started it cannot be started again for 40 ticks. A sound the manager
     * keeps dropping is therefore not replayed every tick.
     */
    private static final int RETRY_TICKS = 40;

    /**
     * fadeSeconds is the time for a full 0-to-1 swing. DESCENT_DRONE moves 1/160 per tick.
     */
    enum Bed {
        HEARTH_HUM(ModSounds.HEARTH_HUM, 3.0F),
        FLAT_WIND(ModSounds.FLAT_WIND, 5.0F),
        DESCENT_DRONE(ModSounds.DESCENT_DRONE, 8.0F),
        WHISPER_BED(ModSounds.WHISPER_BED, 6.0F),
        WINGS_ROOM_TONE(ModSounds.WINGS_ROOM_TONE, 3.0F),
        HEARTBEAT(ModSounds.HEARTBEAT_SLOW, 2.0F);

        private final Supplier<SoundEvent> sound;
        private final float fadeSeconds;

        Bed(Supplier<SoundEvent> sound, float fadeSeconds) {
            this.sound = sound;
            this.fadeSeconds = fadeSeconds;
        }
    }

    /**
     * PLAYING holds only beds with a live instance. TARGETS holds the volumes from computeTargets.
     * RETRY_AT holds the earliest tick a bed may start again.
     */
    private static final Map<Bed, AmbientBed> PLAYING = new EnumMap<>(Bed.class);
    private static final Map<Bed, Float> TARGETS = new EnumMap<>(Bed.class);
    private static final Map<Bed, Long> RETRY_AT = new EnumMap<>(Bed.class);
    private static final RandomSource RANDOM = RandomSource.create();

    private static final int DEFAULT_HELD_BREATH_TICKS = 80;
    private static final int DEFAULT_SILENCE_TICKS = 200;

    /**
     * ticks counts only unpaused in-world ticks and endAll never resets it. whisperToggleTick == 0
     * marks the whisper as never scheduled.
     */
    private static long ticks;
    /**
     * These windows are in wall-clock milliseconds, so they keep running out while the game is
     * paused.
     */
    private static long silenceUntilMillis;
    private static long heldBreathUntilMillis;
    private static boolean whisperOn;
    private static long whisperToggleTick;

    /**
     * Durations arrive in ticks at 50 ms each, so 100 ticks becomes 5000 ms. Zero or a negative
     * value uses the default. Math.max keeps a shorter request from cutting an active window
     * short.
     */
    static void onCamera(CameraEffectPayload payload) {
        int duration = payload.durationTicks();
        if (payload.kind() == CameraEffectPayload.Kind.SILENCE) {
            long end = Util.getMillis() + (duration > 0 ? duration : DEFAULT_SILENCE_TICKS) * 50L;
            silenceUntilMillis = Math.max(silenceUntilMillis, end);
            for (Bed bed : Bed.values()) {
                TARGETS.put(bed, 0.0F);
            }
            for (AmbientBed bed : PLAYING.values()) {
                // Silence drops every bed to zero at once, with no fade. Each bed then stops
                // itself on its next tick.
                bed.cut();
            }
        } else if (payload.kind() == CameraEffectPayload.Kind.HELD_BREATH) {
            long end = Util.getMillis() + (duration > 0 ? duration : DEFAULT_HELD_BREATH_TICKS) * 50L;
            // Held breath only extends the window. computeTargets then leaves the targets frozen,
            // and apply starts no new bed.
            heldBreathUntilMillis = Math.max(heldBreathUntilMillis, end);
        }
    }

    private static boolean silenced() {
        return Util.getMillis() < silenceUntilMillis
                || HeldBreathMute.mode() == HeldBreathMute.Mode.SILENCE;
    }

    private static boolean holding() {
        return Util.getMillis() < heldBreathUntilMillis
                || HeldBreathMute.mode() == HeldBreathMute.Mode.HELD_BREATH;
    }

    // ============================================================
    // The thinning.
    //
    // Only vanilla cave moods are touched: "ambient.cave" and any "ambient.<something>.mood" in the
    // minecraft namespace.  Other sounds on the AMBIENT source play as before.
    // ============================================================

    /** How much of the cave ambience is let through in each phase. */
    static double caveLevel(DescentPhase phase) {
        // Every phase not listed gets 0.05, including HOLDOVER when caveLevel is called directly
        // rather than through caveLevelHeard.
        return switch (phase) {
            case HOUSE_LIGHTS -> 1.0;
            case SOMETHING_FEELS_OFF -> 0.5;
            case OBSERVED -> 0.35;
            case REHEARSAL -> 0.2;
            case WRONG_HOUSE -> 0.10;
            default -> 0.05;
        };
    }

    /** Blended cave level for the current descent, times the current duck; 1 when thinning is off. */
    static float caveFactor() {
        // A blended level of 0.35 with Uneasy gives 0.35 × 0.8 = 0.28, before CueSounds.slamDuck()
        // is applied.
        if (!enabled() || ClientState.falseDawn()) {
            return 1.0F;
        }
        return DescentBlend.blend(AmbienceMixer::caveLevelHeard)
                * duck(Minecraft.getInstance().player);
    }

    /** HOLDOVER is heard at the SOMETHING_FEELS_OFF level. */
    static double caveLevelHeard(DescentPhase phase) {
        return caveLevel(phase == DescentPhase.HOLDOVER ? DescentPhase.SOMETHING_FEELS_OFF : phase);
    }

    static boolean isCaveMood(ResourceLocation id) {
        if (!"minecraft".equals(id.getNamespace())) {
            return false;
        }
        String path = id.getPath();
        return path.equals("ambient.cave")
                || (path.startsWith("ambient.") && path.endsWith(".mood"));
    }

    /** Setting the sound to null skips it. */
    @SubscribeEvent
    public static void onPlaySound(PlaySoundEvent event) {
        SoundInstance raw = event.getSound();
        if (raw == null) {
            return;
        }

        // These two duck the Wings room tone while they play; they are not thinned themselves.
        ResourceLocation id = raw.getLocation();
        // These are matched before the AMBIENT-source check, so they count from any source. Only
        // the most recent one is kept.
        if (id.equals(ModSounds.DREAM_UNDERWATER.getId()) || id.equals(ModSounds.TUNNEL_PRESSURE.getId())) {
            roomToneOverride = raw;
            return;
        }

        if (raw.getSource() != SoundSource.AMBIENT || !isCaveMood(id)) {
            return;
        }

        float factor = caveFactor();
        // Near the ends there is no scaling or dice roll: at or above 0.999 the cue plays
        // untouched, and at or below 0.001 it is dropped.
        if (factor >= 0.999F) {
            return;
        }
        if (factor <= 0.001F) {
            event.setSound(null);
            return;
        }

        // Scale the cue if possible; otherwise drop it with probability 1 - factor.
        if (!SoundFields.scaleVolume(raw, factor) && RANDOM.nextFloat() > factor) {
            event.setSound(null);
        }
    }

    /**
     * Cleared by computeTargets once the sound is no longer active, and by endAll.
     */
    @Nullable
    private static SoundInstance roomToneOverride;

    // ============================================================
    // The policy
    // ============================================================

    static boolean enabled() {
        // Until the first descent sync and the client-state sync have both arrived, nothing is
        // thinned and every bed target stays zero.
        return ClientConfig.audioAmbienceThinning() && DescentBlend.synced();
    }

    private static float duck(@Nullable LocalPlayer player) {
        float duck = 1.0F;
        if (ClientState.has(DescentSyncPayload.FLAG_HUSH)) {
            duck *= HUSH_DUCK;
        }
        if (player != null && player.hasEffect(ModEffects.UNEASY)) {
            duck *= UNEASY_DUCK;
        }
        return duck * CueSounds.slamDuck();
    }

    /** Night wind level per phase; none in the early phases, intermission or holdover. */
    static double windLevel(DescentPhase phase) {
        return switch (phase) {
            case HOUSE_LIGHTS, SOMETHING_FEELS_OFF, INTERMISSION, HOLDOVER -> 0.0;
            case OBSERVED -> 0.16;
            case REHEARSAL -> 0.20;
            case WRONG_HOUSE -> 0.26;
            default -> 0.30;
        };
    }

    /** Drone level per phase; only UNDERSTUDY and CLOSING_NIGHT have one. */
    static double droneLevel(DescentPhase phase) {
        return switch (phase) {
            case UNDERSTUDY -> 0.14;
            case CLOSING_NIGHT -> 0.10;
            default -> 0.0;
        };
    }

    /** The whisper bed is on in UNDERSTUDY and HOLDOVER, off everywhere else. */
    static double whisperLevel(DescentPhase phase) {
        return (phase == DescentPhase.UNDERSTUDY || phase == DescentPhase.HOLDOVER) ? 1.0 : 0.0;
    }

    // ============================================================
    // Tick
    // ============================================================

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        ClientLevel level = mc.level;

        // Beds are ended only if some are playing; otherwise every menu tick would repeat the
        // work.
        if (player == null || level == null) {
            if (!PLAYING.isEmpty()) {
                endAll();
            }
            return;
        }
        // Nothing advances while paused.
        if (mc.isPaused()) {
            return;
        }

        ticks++;

        // Targets are recomputed every few ticks; apply runs every tick so the fades stay smooth.
        if (ticks % TARGET_INTERVAL == 0L) {
            computeTargets(player, level);
        }
        apply(mc.getSoundManager());
    }

    private static void computeTargets(LocalPlayer player, ClientLevel level) {
        // While a breath is held the targets are left as they were.
        if (holding() && enabled() && !silenced()) {
            return;
        }

        // Targets are rebuilt from zero each pass, so a bed that is no longer wanted fades out.
        for (Bed bed : Bed.values()) {
            TARGETS.put(bed, 0.0F);
        }
        // Targets stay zero here, so every playing bed fades out. The same applies while
        // ClientState.has(DescentSyncPayload.FLAG_FINALE_ACTIVE) holds.
        if (!enabled() || silenced() || ClientState.has(DescentSyncPayload.FLAG_FINALE_ACTIVE)) {
            whisperOn = false;
            return;
        }

        boolean wings = level.dimension() == ModDimensions.THE_WINGS;
        boolean uneasy = player.hasEffect(ModEffects.UNEASY);
        float duck = duck(player);
        boolean falseDawn = ClientState.falseDawn();

        // The heartbeat plays even during the false dawn.
        if (uneasy) {
            TARGETS.put(Bed.HEARTBEAT, HEARTBEAT_VOLUME);
        }

        // The Wings get only the room tone and the heartbeat. Hearth, wind, drone and whisper
        // never play there.
        if (wings) {
            // Duck the room tone while a dream or tunnel-pressure sound is still playing.
            boolean dream = roomToneOverride != null
                    && Minecraft.getInstance().getSoundManager().isActive(roomToneOverride);
            if (!dream) {
                // Clearing the reference once the sound has ended lets the room tone come back up,
                // from 0.35 × 0.15 = 0.0525 to 0.35, times the duck.
                roomToneOverride = null;
            }
            TARGETS.put(Bed.WINGS_ROOM_TONE, WINGS_ROOM_TONE_VOLUME * duck * (dream ? ROOM_TONE_OVERRIDE_DUCK : 1.0F));
            whisperOn = false;
            return;
        }

        boolean inside = insideHearth(player, level);
        // The hearth hum needs ClientState.has(DescentSyncPayload.FLAG_HEARTH_HUM) and the player inside the hearth area. It is
        // set before the false-dawn return, so it survives the false dawn.
        if (ClientState.has(DescentSyncPayload.FLAG_HEARTH_HUM) && inside) {
            TARGETS.put(Bed.HEARTH_HUM, HEARTH_HUM_VOLUME * duck);
        }

        // Inside the hearth on closing night, wind and drone are scaled down.
        float closingHome = inside
                && DescentBlend.phase() == DescentPhase.CLOSING_NIGHT
                ? CLOSING_NIGHT_HOME
                : 1.0F;

        if (falseDawn) {
            whisperOn = false;
            return;
        }

        if (level.dimension() == Level.OVERWORLD && isNight(level)) {
            // An example: sky light 12 gives outdoors 4/7 ≈ 0.57, and the WRONG_HOUSE level of
            // 0.26 then yields about 0.15. At sky light 8 or below the result is 0.
            float wind = DescentBlend.blend(AmbienceMixer::windLevel) * outdoors(player, level);
            // Levels this small would only start an inaudible bed and keep it alive.
            if (wind > 0.005F) {
                TARGETS.put(Bed.FLAT_WIND, wind * duck * closingHome);
            }
        }

        float drone = DescentBlend.blend(AmbienceMixer::droneLevel);
        if (drone > 0.005F) {
            TARGETS.put(Bed.DESCENT_DRONE, drone * duck * closingHome);
        }

        float whisper = DescentBlend.blend(AmbienceMixer::whisperLevel);
        // updateWhisper is consulted only above 0.05, so its schedule does not advance below that.
        // While the blend fades, the level is scaled by it.
        if (whisper > 0.05F && updateWhisper(player, level)) {
            TARGETS.put(Bed.WHISPER_BED, WHISPER_VOLUME * whisper * duck);
        } else if (whisper <= 0.05F) {
            whisperOn = false;
        }
    }

    /**
     * The whisper plays in stretches separated by random gaps; the gaps are twice as long when the
     * player is not in the dark.
     *
     * Returns whether it should sound on this pass.
     */
    private static boolean updateWhisper(LocalPlayer player, ClientLevel level) {
        // The schedule counts ticks but is checked only every 5 ticks, so toggles can land up to 4
        // ticks late.
        if (ticks < whisperToggleTick) {
            return whisperOn;
        }
        if (whisperOn) {
            whisperOn = false;
            // Mth.nextInt includes both ends. Rests last 1800–6000 ticks (1.5–5 minutes), or
            // 3600–12000 when the player is not in the dark.
            int rest = Mth.nextInt(RANDOM, 1800, 6000);
            whisperToggleTick = ticks + (isDark(player, level) ? rest : rest * 2L);
        } else if (whisperToggleTick == 0L) {
            // First time: wait a while before it starts.
            whisperToggleTick = ticks + Mth.nextInt(RANDOM, 1200, 3600);
        } else {
            whisperOn = true;
            // Each spoken stretch lasts 500–1200 ticks.
            whisperToggleTick = ticks + Mth.nextInt(RANDOM, 500, 1200);
        }
        return whisperOn;
    }

    private static boolean insideHearth(LocalPlayer player, ClientLevel level) {
        Optional<GlobalPos> hearth = ClientState.hearth();
        if (hearth.isEmpty()) {
            return false;
        }
        // The helper is told whether the hearth is in the player's current dimension, not only
        // given its position.
        return DirectorHooks.isInHearthArea(hearth.get(), hearth.get().dimension() == level.dimension(),
                player.blockPosition());
    }

    private static boolean isNight(ClientLevel level) {
        // floorMod keeps a negative day time within 0..23999. Night runs from 13000 up to but not
        // including 23000.
        long time = Math.floorMod(level.getDayTime(), 24000L);
        return time >= 13000L && time < 23000L;
    }

    private static boolean isDark(LocalPlayer player, ClientLevel level) {
        BlockPos head = BlockPos.containing(player.getEyePosition());
        // The player counts as dark when the combined light at eye level is 7 or below, or the sky
        // light there is under 4.
        return level.getMaxLocalRawBrightness(head) <= 7 || level.getBrightness(LightLayer.SKY, head) < 4;
    }

    /** 0..1 from the sky light at the player's eyes; under a roof there is no wind. */
    private static float outdoors(LocalPlayer player, ClientLevel level) {
        BlockPos head = BlockPos.containing(player.getEyePosition());
        int sky = level.getBrightness(LightLayer.SKY, head);
        // Sky light 15 gives 1, and 8 or less gives 0.
        return Mth.clamp((sky - 8) / 7.0F, 0.0F, 1.0F);
    }

    private static void apply(SoundManager sounds) {
        // With the ambient slider at zero no new bed is started.
        float ambientVolume = Minecraft.getInstance().options.getSoundSourceVolume(SoundSource.AMBIENT);
        // A zero ambient slider blocks only new starts. Beds already playing keep fading.
        boolean muted = ambientVolume <= 0.0F;
        for (Bed bed : Bed.values()) {
            float target = TARGETS.getOrDefault(bed, 0.0F);

            // Checked each tick, because the sound manager can drop a sound on its own.
            AmbientBed playing = PLAYING.get(bed);
            // The sound manager can stop a sound without this class knowing, so a bed is only
            // treated as alive if the manager still reports it active.
            boolean alive = playing != null && !playing.isStopped() && sounds.isActive(playing);
            if (!alive && playing != null) {
                playing.setTarget(0.0F);
                playing.end();
                PLAYING.remove(bed);
                playing = null;
            }

            // A bed is faded out rather than removed here. AmbientBed stops itself at zero, and a
            // later tick drops it from PLAYING.
            if (target <= 0.0F) {
                if (playing != null) {
                    playing.setTarget(0.0F);
                }
                continue;
            }

            if (playing == null) {
                // Restarts are rate-limited per bed, and none happen while holding breath or muted.
                long retryAt = RETRY_AT.getOrDefault(bed, 0L);
                if (ticks < retryAt || holding() || muted) {
                    continue;
                }
                // The delay is stamped at start time, so a bed that dies soon after starting still
                // waits out the full 40 ticks.
                RETRY_AT.put(bed, ticks + RETRY_TICKS);
                playing = new AmbientBed(bed.sound.get(), bed.fadeSeconds);
                PLAYING.put(bed, playing);
                sounds.play(playing);
            }
            playing.setTarget(target);
        }
    }

    /**
     * This stops beds immediately, with no fade, and clears every mute window. ticks is not reset.
     */
    private static void endAll() {
        SoundManager sounds = Minecraft.getInstance().getSoundManager();
        for (AmbientBed bed : PLAYING.values()) {
            bed.end();
            sounds.stop(bed);
        }
        PLAYING.clear();
        RETRY_AT.clear();
        TARGETS.clear();
        roomToneOverride = null;
        whisperOn = false;
        whisperToggleTick = 0L;
        silenceUntilMillis = 0L;
        heldBreathUntilMillis = 0L;
    }

    /** Current volume of one playing bed by name, or 0 if it is not playing. */
    public static float level(String bedName) {
        for (Map.Entry<Bed, AmbientBed> entry : PLAYING.entrySet()) {
            if (entry.getKey().name().equalsIgnoreCase(bedName)) {
                return entry.getValue().level();
            }
        }
        return 0.0F;
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        endAll();
    }
}
