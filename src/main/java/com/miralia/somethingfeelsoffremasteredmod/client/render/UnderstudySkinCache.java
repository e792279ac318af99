package com.miralia.somethingfeelsoffremasteredmod.client.render;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.miralia.somethingfeelsoffremasteredmod.MiraLia;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.SkullBlockEntity;

/**
 * Builds and caches skin variants as dynamic 64x64 textures.
 *
 * <p>Each variant is made by pixel edits on the owner's source skin and
 * registered under its own texture location. Builds are queued and processed a
 * few per frame.
 */
public final class UnderstudySkinCache {
    /**
     * key() gives the lowercase name used in the dynamic texture path, e.g. "silhouette".
     */
    public enum Variant {
        MUSH, EYELESS, PERFECT, GREY, SILHOUETTE, TALL;
        String key() { return name().toLowerCase(Locale.ROOT); }
    }

    private record Key(UUID owner, Variant variant) {}

    private static final class Entry {
        final ResourceLocation location;
        @Nullable DynamicTexture texture;
        /**
         * Location of the source texture the pixels were built FROM. The entry is
         * rebuilt whenever the source moves.
         */
        @Nullable ResourceLocation builtFrom;
        /**
         * The queue skips this entry until the frame counter reaches this value; 0 means it can
         * run at once.
         */
        long retryFrame;
        /**
         * Counts failed reads and builds; it resets only after a build from the real source.
         */
        int attempts;

        Entry(ResourceLocation location) { this.location = location; }
    }

    private static final Map<Key, Entry> ENTRIES = new HashMap<>();
    /**
     * Insertion-ordered and free of duplicates, so re-queuing a key keeps its original place.
     */
    private static final Set<Key> QUEUE = new LinkedHashSet<>();

    /**
     * At most two builds run per processQueue call; entries still waiting on a retry don't use up
     * this budget.
     */
    private static final int BUILDS_PER_FRAME = 2;
    /** Frames to wait before retrying a failed build. */
    private static final int RETRY_FRAMES = 20;
    /** After this many failed reads the build stops waiting for the real skin. */
    private static final int MAX_ATTEMPTS = 30;
    /**
     * Advanced once per processQueue call, including calls with an empty queue.
     */
    private static long frame;

    /** How strongly the tall texture is tinted toward the source skin's torso colour. */
    private static final float TALL_TINT = 0.15f;

    /** A skin offered from a profile, with the texture value it was made from. */
    private record Offered(String value, CompletableFuture<PlayerSkin> skin) {}

    /**
     * One fetch per owner. A failed fetch completes with null and stays cached, so it is not
     * fetched again until clear().
     */
    private static final Map<UUID, CompletableFuture<PlayerSkin>> REMOTE = new HashMap<>();
    /** Skins offered from profile properties; consulted before fetching remotely. */
    private static final Map<UUID, Offered> OFFERED = new HashMap<>();

    private UnderstudySkinCache() {}

    /**
     * The skin a variant is BUILT FROM: the local player's own, the player list
     * entry, an offered profile, or a remote fetch, defaulting by UUID while
     * loading.
     */
    public static PlayerSkin sourceSkin(UUID owner) {
        Minecraft mc = Minecraft.getInstance();
        // Lookup order: own player, player list, offered profile, remote fetch.
        if (mc.player != null && owner.equals(mc.player.getUUID())) return mc.player.getSkin();
        ClientPacketListener conn = mc.getConnection();
        if (conn != null) {
            PlayerInfo info = conn.getPlayerInfo(owner);
            if (info != null) return info.getSkin();
        }
        Offered offered = OFFERED.get(owner);
        if (offered != null) {
            // While an offered load is pending, the default is returned instead of starting a
            // remote fetch.
            if (!offered.skin().isDone()) return DefaultPlayerSkin.get(owner);
            PlayerSkin offeredSkin = offered.skin().getNow(null);
            // A failed offer (null skin) falls through to the remote fetch.
            if (offeredSkin != null) return offeredSkin;
        }
        CompletableFuture<PlayerSkin> pending = REMOTE.computeIfAbsent(owner, UnderstudySkinCache::fetchRemote);
        PlayerSkin skin = pending.getNow(null);
        return skin != null ? skin : DefaultPlayerSkin.get(owner);
    }

    /**
     * Feed a stranger's skin from its texture property value and signature.
     *
     * <p>An empty value is ignored, and a value equal to the one already offered
     * for this owner is not loaded again.
     */
    public static void offerProfile(UUID owner, String name, String value, String signature) {
        if (value == null || value.isEmpty()) return;
        Offered current = OFFERED.get(owner);
        // Only the value is compared, so a new signature with the same value is ignored.
        if (current != null && current.value().equals(value)) return;
        CompletableFuture<PlayerSkin> skin;
        try {
            // A blank name is replaced with "Player" so the profile can still be built.
            GameProfile profile = new GameProfile(owner, name == null || name.isEmpty() ? "Player" : name);
            profile.getProperties().put("textures", new Property("textures", value,
                    signature == null || signature.isEmpty() ? null : signature));
            skin = Minecraft.getInstance().getSkinManager().getOrLoad(profile).exceptionally(e -> null);
        } catch (RuntimeException e) {
            // A synchronous failure is still recorded below, so the same value is not offered
            // again.
            skin = CompletableFuture.completedFuture(null);
        }
        // Replaces any earlier offer for this owner.
        OFFERED.put(owner, new Offered(value, skin));
    }

    private static CompletableFuture<PlayerSkin> fetchRemote(UUID owner) {
        try {
            return SkullBlockEntity.fetchGameProfile(owner)
                    .thenCompose(resolved -> resolved
                            .map(p -> Minecraft.getInstance().getSkinManager().getOrLoad(p))
                            .orElseGet(() -> CompletableFuture.completedFuture(null)))
                    .exceptionally(e -> null);
        } catch (RuntimeException e) {
            return CompletableFuture.completedFuture(null);
        }
    }

    /** Whether the owner's source skin uses the slim model. */
    public static boolean slim(UUID owner) {
        return sourceSkin(owner).model() == PlayerSkin.Model.SLIM;
    }

    /** Whether the viewer's own skin uses the slim model. */
    public static boolean viewerSlim() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null && slim(mc.player.getUUID());
    }

    /** Builds up to BUILDS_PER_FRAME queued variants whose retry frame has come. */
    static void processQueue() {
        frame++;
        if (QUEUE.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            // No world: drop the queue.
            QUEUE.clear();
            return;
        }
        int built = 0;
        var it = QUEUE.iterator();
        while (it.hasNext() && built < BUILDS_PER_FRAME) {
            Key key = it.next();
            Entry entry = ENTRIES.computeIfAbsent(key, k -> new Entry(
                    ResourceLocation.fromNamespaceAndPath("miralia",
                            "dynamic/understudy/" + k.owner() + "_" + k.variant().key())));
            // A waiting key stays in the queue and is looked at again on a later call.
            if (entry.retryFrame > frame) continue;
            // Removed before building. A failed build is not re-queued here; texture() adds it
            // again on its next call.
            it.remove();
            built++;
            try {
                build(mc, key, entry);
            } catch (RuntimeException e) {
                MiraLia.LOGGER.debug(
                        "[SFO] skin variant {} for {} failed", key.variant(), key.owner(), e);
                // An exception delays the next try by 20 frames.
                entry.retryFrame = frame + RETRY_FRAMES;
                entry.attempts++;
            }
        }
    }

    private static void build(Minecraft mc, Key key, Entry entry) {
        PlayerSkin playerSkin = sourceSkin(key.owner());
        ResourceLocation source = playerSkin.texture();
        // Already built from this exact source, so nothing is done.
        if (source.equals(entry.builtFrom)) return;
        int[] skin = readSkin(mc, source);
        // A blank or unreadable source falls back to the default skin, which is
        // cited as the source so the entry is retried - until MAX_ATTEMPTS, after
        // which the real source is cited and the retries stop.
        if (skin == null || SkinVariants.looksEmpty(skin)) {
            entry.attempts++;
            // The 30th failed read gives up.
            boolean giveUp = entry.attempts >= MAX_ATTEMPTS;
            entry.retryFrame = frame + RETRY_FRAMES;
            // An entry that already has a build keeps serving it rather than being overwritten
            // with the default skin.
            if (entry.builtFrom != null && !giveUp) return;
            ResourceLocation fallback = DefaultPlayerSkin.get(key.owner()).texture();
            // When the source already is the default texture, the read that just failed is not
            // repeated.
            skin = fallback.equals(source) ? null : readSkin(mc, fallback);
            if (skin == null) return;
            // Before giving up, the fallback is cited so texture() keeps re-queuing. On giving up,
            // the real source is cited, which ends the retries.
            source = giveUp ? source : fallback;
        }
        // Slimness comes from the source skin even when the pixels come from the fallback.
        boolean slim = playerSkin.model() == PlayerSkin.Model.SLIM;
        int[] out = switch (key.variant()) {
            case MUSH -> SkinVariants.mush(skin, slim);
            case EYELESS -> SkinVariants.eyeless(skin);
            // PERFECT is the source pixels unchanged.
            case PERFECT -> skin;
            case GREY -> SkinVariants.grey(skin);
            case SILHOUETTE -> SkinVariants.silhouette(skin);
            case TALL -> {
                // TALL uses only the source's torso colour and tints the tall texture 15% toward
                // it.
                int[] tallPixels = readSkin(mc, OnlookerModel.TALL_TEXTURE);
                yield tallPixels == null
                        ? null
                        : SkinVariants.tint(tallPixels, SkinVariants.torsoRgb(skin), TALL_TINT);
            }
        };
        // A null result, such as an unreadable tall texture, is retried like a failed read.
        if (out == null) {
            entry.attempts++;
            entry.retryFrame = frame + RETRY_FRAMES;
            return;
        }
        upload(mc, entry, out);
        // Only a build from the real source anchors the entry; a fallback build is retried.
        boolean real = source.equals(playerSkin.texture());
        entry.builtFrom = source;
        // A real build waits for no retry. A fallback build is looked at again after 20 frames.
        entry.retryFrame = real ? 0L : frame + RETRY_FRAMES;
        if (real) entry.attempts = 0;
    }

    private static void upload(Minecraft mc, Entry entry, int[] pixels) {
        DynamicTexture dyn = entry.texture;
        // Rewrites the registered texture in place, so its location stays the same.
        if (dyn != null && dyn.getPixels() != null) {
            fill(dyn.getPixels(), pixels);
            dyn.upload();
            return;
        }
        NativeImage image = new NativeImage(SkinVariants.SIZE, SkinVariants.SIZE, true);
        fill(image, pixels);
        dyn = new DynamicTexture(image);
        entry.texture = dyn;
        mc.getTextureManager().register(entry.location, dyn);
    }

    private static void fill(NativeImage image, int[] pixels) {
        // Pixels are row-major: index y * 64 + x.
        for (int y = 0; y < SkinVariants.SIZE; y++)
            for (int x = 0; x < SkinVariants.SIZE; x++)
                image.setPixelRGBA(x, y, pixels[y * SkinVariants.SIZE + x]);
    }

    /**
     * The skin's 64x64 pixels, or null if they cannot be read yet.
     *
     * <p>A texture found as a resource is decoded from disk; otherwise it is read
     * back from its GL texture, which must happen on the render thread.
     */
    @Nullable
    private static int[] readSkin(Minecraft mc, ResourceLocation location) {
        // Resource textures are decoded from disk; downloaded skins are read back from GL below.
        var resource = mc.getResourceManager().getResource(location);
        if (resource.isPresent()) {
            try (InputStream in = resource.get().open(); NativeImage image = NativeImage.read(in)) {
                return toSkinPixels(image);
            } catch (IOException e) {
                return null;
            }
        }
        RenderSystem.assertOnRenderThread();
        AbstractTexture tex = mc.getTextureManager().getTexture(location);
        int id = tex.getId();
        // An id of 0 or less means no GL texture is uploaded yet.
        if (id <= 0) return null;
        GlStateManager._bindTexture(id);
        // GL_TEXTURE_2D, GL_TEXTURE_WIDTH / GL_TEXTURE_HEIGHT
        int w = GlStateManager._getTexLevelParameter(3553, 0, 4096);
        int h = GlStateManager._getTexLevelParameter(3553, 0, 4097);
        // Rejects read-backs with no size or larger than 1024 on either side.
        if (w <= 0 || h <= 0 || w > 1024 || h > 1024) return null;
        try (NativeImage image = new NativeImage(w, h, false)) {
            image.downloadTexture(0, false);
            return toSkinPixels(image);
        }
    }

    @Nullable
    private static int[] toSkinPixels(NativeImage image) {
        int w = image.getWidth(), h = image.getHeight();
        // Only square images of at least 64x64 are accepted.
        if (w < SkinVariants.SIZE || h != w) return null;
        int[] out = new int[SkinVariants.SIZE * SkinVariants.SIZE];
        // Sample the image down to 64x64.
        for (int y = 0; y < SkinVariants.SIZE; y++)
            for (int x = 0; x < SkinVariants.SIZE; x++)
                out[y * SkinVariants.SIZE + x] =
                        image.getPixelRGBA(x * w / SkinVariants.SIZE, y * h / SkinVariants.SIZE);
        return out;
    }

    /** Releases every registered variant texture and empties all caches. */
    static void clear() {
        Minecraft mc = Minecraft.getInstance();
        for (Entry entry : ENTRIES.values())
            if (entry.texture != null) mc.getTextureManager().release(entry.location);
        ENTRIES.clear();
        QUEUE.clear();
        // Clearing REMOTE lets failed fetches be tried again.
        REMOTE.clear();
        OFFERED.clear();
    }

    // ---- per-texture API

    /**
     * Queue and return one of the VIEWER's variants, or empty without a player.
     */
    public static Optional<ResourceLocation> viewerTexture(Variant variant) {
        Minecraft mc = Minecraft.getInstance();
        return mc.player == null
                ? Optional.empty()
                : texture(mc.player.getUUID(), variant);
    }

    /**
     * The resolved resource for one variant, or empty while it has no build.
     * Queues a build when there is none or the source skin has changed.
     */
    public static Optional<ResourceLocation> texture(UUID owner, Variant variant) {
        Key key = new Key(owner, variant);
        Entry entry = ENTRIES.get(key);
        ResourceLocation source = sourceSkin(owner).texture();
        // Queued when there is no entry, no build yet, or the source skin changed.
        if (entry == null || entry.builtFrom == null || !entry.builtFrom.equals(source)) {
            QUEUE.add(key);
        }
        // A stale build is still returned while its rebuild is queued.
        return entry != null && entry.builtFrom != null
                ? Optional.of(entry.location)
                : Optional.empty();
    }

    /**
     * Queue the viewer's SILHOUETTE, GREY and TALL variants ahead of use.
     */
    static void prewarmViewer() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        UUID self = mc.player.getUUID();
        // Called only to queue builds; the results are discarded.
        texture(self, Variant.SILHOUETTE);
        texture(self, Variant.GREY);
        texture(self, Variant.TALL);
    }
}
