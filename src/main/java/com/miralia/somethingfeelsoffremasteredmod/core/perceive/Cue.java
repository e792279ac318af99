/*
 * Cue describes one client-side effect (a sound, a sustained sound, an apparition, fog, text,
 * particles and so on) as a single fixed-shape record that can be written to and read from a
 * network buffer. Each factory method fills the seven fields for one CueType, packing several
 * small values into the int fields. The matching accessors unpack those bits again on the
 * receiving side. Cues are built with id 0, and CueSender stamps the real per-player id through
 * withId before queuing.
 */
package com.miralia.somethingfeelsoffremasteredmod.core.perceive;

import com.miralia.somethingfeelsoffremasteredmod.entity.OnlookerForm;
import com.miralia.somethingfeelsoffremasteredmod.net.NetCodecs;

import io.netty.handler.codec.DecoderException;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Field meaning depends on type: yaw holds volume for sounds, strength for fog and spread for
 * particles; seed holds packed sound data or a particle count; arg holds a registry id, packed
 * onlooker data, a duration or a target id.
 */
public record Cue(CueType type, int id, int seed, Vec3 pos, float yaw, int arg, String text) {
    public static final int MAX_TEXT = 256;

    /**
     * Sound layout in seed: bits 0-9 pitch, bits 10-13 sound source ordinal, bit 14
     * stop-when-still, bit 15 follow, bits 16-31 duration ticks.
     */
    private static final int PITCH_MASK = 0x3FF;
    private static final int SOURCE_SHIFT = 10;
    private static final int FLAG_STOP_WHEN_STILL = 1 << 14;
    private static final int FLAG_FOLLOW = 1 << 15;
    private static final int DURATION_SHIFT = 16;

    /**
     * Onlooker layout in arg: bits 0-3 form ordinal, bits 4-7 pose ordinal, bit 8 reversal, bits
     * 16-30 lifetime seconds.
     */
    private static final int ONLOOKER_REVERSAL = 1 << 8;

    /**
     * A null position becomes Vec3.ZERO, so write never meets a null vector; CueSender reads ZERO
     * as "no position given".
     */
    public Cue {
        pos = pos == null ? Vec3.ZERO : pos;
        text = NetCodecs.clip(text, MAX_TEXT);
    }

    public Cue withId(int newId) {
        return new Cue(type, newId, seed, pos, yaw, arg, text);
    }

    public static Cue sound(SoundEvent sound, Vec3 pos, float volume, float pitch, SoundSource source) {
        // One-shot sounds pack 0 ticks and both flags off, so durationTicks() is 0 for them.
        return new Cue(CueType.SOUND, 0, packSound(pitch, source, false, false, 0),
                pos, volume, soundId(sound), "");
    }

    public static Cue sound(Holder<SoundEvent> sound, Vec3 pos, float volume, float pitch, SoundSource source) {
        return sound(sound.value(), pos, volume, pitch, source);
    }

    public static Cue sound(Holder<SoundEvent> sound, Vec3 pos, float volume) {
        return sound(sound.value(), pos, volume, 1f, SoundSource.AMBIENT);
    }

    public static Cue sustain(Holder<SoundEvent> sound, Vec3 pos, float volume, float pitch,
                              SoundSource source, int maxTicks, boolean stopWhenStill, boolean follow) {
        return new Cue(CueType.SOUND_SUSTAIN, 0,
                packSound(pitch, source, stopWhenStill, follow, maxTicks),
                pos, volume, soundId(sound.value()), "");
    }

    /**
     * The id of the cue to stop goes in arg and is read back through target().
     */
    public static Cue end(int cueId) {
        return new Cue(CueType.END, 0, 0, Vec3.ZERO, 0f, cueId, "");
    }

    public static Cue onlooker(Vec3 feet, float yaw, OnlookerForm form, OnlookerPose pose,
                               boolean reversal, int lifetimeSeconds) {
        // Only ordinals 0-15 fit in each 4-bit slot; the lifetime is clamped to 0..32767 so it
        // stays within bits 16-30.
        int arg = (form.ordinal() & 0xF)
                | ((pose.ordinal() & 0xF) << 4)
                | (reversal ? ONLOOKER_REVERSAL : 0)
                | (Mth.clamp(lifetimeSeconds, 0, Short.MAX_VALUE) << DURATION_SHIFT);
        return new Cue(CueType.ONLOOKER, 0, 0, feet, yaw, arg, "");
    }

    public static Cue follower(int durationTicks) {
        return new Cue(CueType.FOLLOWER, 0, 0, Vec3.ZERO, 0f, Math.max(0, durationTicks), "");
    }

    public static Cue remnant(int phantomId, Vec3 origin) {
        return new Cue(CueType.REMNANT_START, 0, 0, origin, 0f, phantomId, "");
    }

    public static Cue petSwap(Entity pet) {
        return new Cue(CueType.PET_SWAP, 0, 0, pet.position(), pet.getYRot(), pet.getId(), "");
    }

    public static Cue fogPulse(int durationTicks, float strength) {
        return new Cue(CueType.FOG_PULSE, 0, 0, Vec3.ZERO,
                Mth.clamp(strength, 0f, 1f), Math.max(0, durationTicks), "");
    }

    public static Cue ghostLightFlicker(BlockPos light) {
        return new Cue(CueType.GHOST_LIGHT_FLICKER, 0, 0, Vec3.atCenterOf(light), 0f, 0, "");
    }

    public static Cue textBurst(String text, int durationTicks) {
        return new Cue(CueType.TEXT_BURST, 0, 0, Vec3.ZERO, 0f, Math.max(0, durationTicks), text);
    }

    public static Cue floatingName(Vec3 pos, String name, int durationTicks) {
        return new Cue(CueType.FLOATING_NAME, 0, 0, pos, 0f, Math.max(0, durationTicks), name);
    }

    public static Cue particles(SimpleParticleType particle, Vec3 pos, int count, float spread) {
        // The count is clamped to 0..255 so it fits the 8 bits particleCount() reads back.
        return new Cue(CueType.PARTICLES, 0, Mth.clamp(count, 0, 255), pos, spread,
                BuiltInRegistries.PARTICLE_TYPE.getId(particle), "");
    }

    public int soundId() {
        return arg;
    }

    public float volume() {
        return yaw;
    }

    public float pitch() {
        // Pitch is stored in steps of 1/500: pitch 1.0 packs to 500 and reads back as 1.0, and the
        // largest value, 1023, reads as 2.046.
        return (seed & PITCH_MASK) / 500f;
    }

    public SoundSource soundSource() {
        SoundSource[] sources = SoundSource.values();
        int i = (seed >>> SOURCE_SHIFT) & 0xF;
        // A source index beyond the known sources falls back to AMBIENT.
        return i < sources.length ? sources[i] : SoundSource.AMBIENT;
    }

    public boolean stopWhenStill() {
        return (seed & FLAG_STOP_WHEN_STILL) != 0;
    }

    public boolean follows() {
        return (seed & FLAG_FOLLOW) != 0;
    }

    public int durationTicks() {
        return switch (type) {
            // The duration sits in the top 16 bits, which can make seed negative; the unsigned
            // shift still returns 0..65535.
            case SOUND, SOUND_SUSTAIN -> seed >>> DURATION_SHIFT;
            case FOLLOWER, FOG_PULSE, TEXT_BURST, FLOATING_NAME -> arg;
            default -> 0;
        };
    }

    public OnlookerForm onlookerForm() {
        return OnlookerForm.byOrdinal(arg & 0xF);
    }

    public OnlookerPose onlookerPose() {
        return OnlookerPose.byOrdinal((arg >>> 4) & 0xF);
    }

    public boolean onlookerReversal() {
        return (arg & ONLOOKER_REVERSAL) != 0;
    }

    public int onlookerLifetimeSeconds() {
        // Masks to 15 bits, the range the onlooker factory clamps to.
        return (arg >>> DURATION_SHIFT) & 0x7FFF;
    }

    /**
     * Holds the ended cue id for END, the phantom id for REMNANT_START and the entity id for
     * PET_SWAP.
     */
    public int target() {
        return arg;
    }

    public int particleCount() {
        return seed & 0xFF;
    }

    private static int soundId(SoundEvent sound) {
        return BuiltInRegistries.SOUND_EVENT.getId(sound);
    }

    private static int packSound(float pitch, SoundSource source, boolean stopWhenStill,
                                 boolean follow, int ticks) {
        // Example: pitch 1.0, source ordinal 2, no flags, 100 ticks gives 500 | 2048 | (100 << 16)
        // = 6556148.
        int p = Mth.clamp(Math.round(pitch * 500f), 0, PITCH_MASK);
        return p
                | ((source.ordinal() & 0xF) << SOURCE_SHIFT)
                | (stopWhenStill ? FLAG_STOP_WHEN_STILL : 0)
                | (follow ? FLAG_FOLLOW : 0)
                | (Mth.clamp(ticks, 0, 0xFFFF) << DURATION_SHIFT);
    }

    public enum OnlookerPose {
        IDLE, LEAN, SEATED;

        private static final OnlookerPose[] VALUES = values();

        public static OnlookerPose byOrdinal(int ordinal) {
            // Out-of-range ordinals clamp to the nearest end, so 7 gives SEATED and -1 gives IDLE.
            return VALUES[Math.max(0, Math.min(VALUES.length - 1, ordinal))];
        }
    }

    /**
     * The field order here must match read exactly, because the buffer carries no field tags.
     */
    public void write(FriendlyByteBuf buf) {
        buf.writeVarInt(type.ordinal());
        buf.writeVarInt(id);
        buf.writeInt(seed);
        NetCodecs.writeVec3(buf, pos);
        buf.writeFloat(yaw);
        buf.writeVarInt(arg);
        NetCodecs.writeString(buf, text, MAX_TEXT);
    }

    public static Cue read(FriendlyByteBuf buf) {
        int type = buf.readVarInt();
        // Checked before byOrdinal, which would otherwise quietly clamp an unknown ordinal to a
        // real type.
        if (type < 0 || type >= CueType.count()) {
            throw new DecoderException("unknown cue type " + type);
        }
        // Java evaluates constructor arguments left to right, so these reads consume the buffer in
        // the same order write filled it.
        return new Cue(CueType.byOrdinal(type), buf.readVarInt(), buf.readInt(),
                NetCodecs.readVec3(buf), buf.readFloat(), buf.readVarInt(),
                NetCodecs.readString(buf, MAX_TEXT));
    }
}
