package com.miralia.somethingfeelsoffremasteredmod.client.phantom;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.client.ClientState;
import com.miralia.somethingfeelsoffremasteredmod.net.CameraEffectPayload;
import com.miralia.somethingfeelsoffremasteredmod.net.ClientShieldPayload;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModSounds;

import net.minecraft.Util;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.InBedChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * A simulated out-of-body view while the viewer is in bed: the camera moves to a marker
 * entity that looks back at the sleeping body, for a limited number of ticks.
 */
@EventBusSubscriber(modid = "miralia", value = Dist.CLIENT)
public final class OutOfBodyCamera {

    /** Duration when the payload gives none. */
    public static final int DEFAULT_TICKS = 60;

    /** Upper bound on the duration. */
    public static final int MAX_TICKS = 200;

    /** Eye height above an anchor that lies on a block boundary. */
    public static final double EYE_HEIGHT = 1.62;

    // --- physical state -----------------------------------------------------------

    /**
     * Received but not yet acted on: it arrives in a packet handler and is consumed on the
     * next client tick.
     */
    private static CameraEffectPayload pending;

    /** The marker entity the camera hangs from, while out of the body. */
    private static Entity anchor;
    private static ClientLevel anchorLevel;
    /** Ticks left before the view comes back. */
    private static int remaining;
    /** The shield the server opened for this effect, for ACK/END. */
    private static int shieldId;
    /** The screen that was open when this began; any other screen ends the effect. */
    private static Screen startScreen;
    /** The camera type before this began, restored at the end. */
    private static CameraType previousCameraType;
    /** Wall time the paralysis loop started, for {@link #playedParalysisRecently()}. */
    private static long paralysisMillis = -1L;

    /** The paralysis pressure loop, held for the length of the effect and then stopped. */
    private static SoundInstance paralysis;
    /** The body's rotation when this began, held on the player while out of the body. */
    private static float bodyYRot;
    private static float bodyXRot;
    private static float bodyHeadRot;

    private OutOfBodyCamera() {
    }

    // --- server signal ------------------------------------------------------------

    /**
     * Queue an out-of-body request for the next tick. A request arriving while another is
     * queued or running is refused by ending its shield.
     */
    static void onCamera(CameraEffectPayload payload) {
        if (payload.kind() != CameraEffectPayload.Kind.OUT_OF_BODY) {
            return;
        }
        // The newcomer is refused by ending its own shield. The queued or running effect is left
        // alone.
        if (active() || pending != null) {
            endShield(payload.shieldId());
            return;
        }
        pending = payload;
    }

    /** Whether the viewer is out of the body right now. */
    public static boolean active() {
        return anchor != null;
    }

    /** Whether the paralysis pressure started within the last five seconds. */
    public static boolean playedParalysisRecently() {
        // -1 means the loop has never played.
        return paralysisMillis >= 0L && Util.getMillis() - paralysisMillis < 5_000L;
    }

    // --- the remount --------------------------------------------------------------

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (pending != null) {
            CameraEffectPayload payload = pending;
            pending = null;
            start(mc, payload);
            // The tick that starts the effect does no end checks. Those begin on the next tick.
            return;
        }
        if (anchor == null) {
            return;
        }
        // It ends when the player wakes, dies or changes level, or when time runs out.
        LocalPlayer player = mc.player;
        // Levels are compared by reference, so any level change ends it.
        if (player == null || mc.level == null || mc.level != anchorLevel || !player.isAlive()
                || !player.isSleeping()
                // A different screen ends it.
                || mc.screen != startScreen
                // So does anything else taking the camera.
                || mc.getCameraEntity() != anchor || --remaining <= 0) {
            snapBack();
            return;
        }
        // The body is held and the marker aimed every tick, and the body is held again every
        // frame.
        holdBody(player);
        aim(player);
    }

    /** Holds the body's rotation every rendered frame, so mouse movement does not turn it. */
    @SubscribeEvent
    public static void onRenderFrame(RenderFrameEvent.Pre event) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (anchor != null && player != null) {
            holdBody(player);
        }
    }

    private static void holdBody(LocalPlayer player) {
        player.setYRot(bodyYRot);
        player.setXRot(bodyXRot);
        // Setting the previous rotation too stops the renderer blending from a mouse-turned
        // rotation.
        player.yRotO = bodyYRot;
        player.xRotO = bodyXRot;
        player.setYHeadRot(bodyHeadRot);
        player.yHeadRotO = bodyHeadRot;
    }

    private static void start(Minecraft mc, CameraEffectPayload payload) {
        LocalPlayer player = mc.player;
        ClientLevel level = mc.level;
        if (player == null || level == null || payload.anchor().isEmpty() || !player.isSleeping()) {
            // Only a sleeping player with an anchor can leave the body.
            endShield(payload.shieldId());
            return;
        }
        Vec3 eye = eyePoint(level, payload.anchor().get());
        // The eye must be within 16 blocks of the body, which is 256 squared.
        if (eye.distanceToSqr(player.position()) > 16.0 * 16.0) {
            // Too far from the body.
            endShield(payload.shieldId());
            return;
        }
        Entity marker = EntityType.MARKER.create(level);
        if (marker == null) {
            endShield(payload.shieldId());
            return;
        }
        marker.moveTo(eye.x, eye.y, eye.z, 0.0F, 0.0F);
        if (!PhantomManager.spawn(level, marker)) {
            endShield(payload.shieldId());
            return;
        }
        // State is set only after the spawn succeeds. Every earlier refusal ends the shield and
        // leaves active() false.
        anchor = marker;
        anchorLevel = level;
        bodyYRot = player.getYRot();
        bodyXRot = player.getXRot();
        bodyHeadRot = player.getYHeadRot();
        shieldId = payload.shieldId();
        remaining = payload.durationTicks() > 0 ? Math.min(payload.durationTicks(), MAX_TICKS) : DEFAULT_TICKS;
        // Any screen other than this one ends the effect.
        startScreen = mc.screen;
        previousCameraType = mc.options.getCameraType();
        // Look through the marker in first person regardless of what the viewer had chosen.
        mc.options.setCameraType(CameraType.FIRST_PERSON);
        // aim reads anchor, so it must be set first. Aiming before setOldPosAndRot keeps the first
        // frame from blending from a zero rotation.
        aim(player);
        marker.setOldPosAndRot();
        mc.setCameraEntity(marker);
        // ACK is sent only once the camera has switched.
        sendShield(shieldId, ClientShieldPayload.Action.ACK);

        // The paralysis loop plays for the length of the effect and is stopped at its end.
        paralysis = new SimpleSoundInstance(ModSounds.PARALYSIS_PRESSURE.get().getLocation(),
                SoundSource.AMBIENT, 0.9F, 1.0F, RandomSource.create(), true, 0,
                SoundInstance.Attenuation.NONE, 0.0, 0.0, 0.0, true);
        mc.getSoundManager().play(paralysis);
        paralysisMillis = Util.getMillis();
    }

    /**
     * Where the camera eye goes for an anchor.
     *
     * <p>An anchor whose Y lies on a block boundary is a floor position and is lifted by
     * {@value #EYE_HEIGHT}, or by 1.2 when the block at that height is solid. Any other
     * anchor is already an eye position and is used as is.
     */
    static Vec3 eyePoint(ClientLevel level, Vec3 anchorPos) {
        // An exact integer Y counts as a floor position. 64.0 becomes 65.62, while 64.5 is used as
        // is.
        if (anchorPos.y != Math.floor(anchorPos.y)) {
            return anchorPos;
        }
        double height = EYE_HEIGHT;
        // The test is the block at eye height above the floor position.
        BlockPos head = BlockPos.containing(anchorPos.x, anchorPos.y + height, anchorPos.z);
        if (!level.getBlockState(head).getCollisionShape(level, head).isEmpty()) {
            // Keep the eye below a block overhead.
            height = 1.2;
        }
        return new Vec3(anchorPos.x, anchorPos.y + height, anchorPos.z);
    }

    /**
     * Turn the marker to look at the player's eyes. The player's own rotation is held
     * separately by {@link #holdBody}.
     */
    private static void aim(LocalPlayer player) {
        Vec3 from = anchor.position();
        Vec3 head = player.getEyePosition();
        Vec3 to = head.subtract(from);
        double horizontal = Math.sqrt(to.x * to.x + to.z * to.z);
        float yaw = (float) (Mth.atan2(to.z, to.x) * Mth.RAD_TO_DEG) - 90.0F;
        // Negated because positive pitch looks down. A head above the marker gives a negative
        // pitch.
        float pitch = (float) -(Mth.atan2(to.y, horizontal) * Mth.RAD_TO_DEG);
        anchor.setYRot(yaw);
        anchor.setXRot(Mth.clamp(pitch, -90.0F, 90.0F));
        // Matching the previous rotation stops the renderer blending toward the new aim.
        anchor.yRotO = anchor.getYRot();
        anchor.xRotO = anchor.getXRot();
    }

    // --- ending -------------------------------------------------------------------

    private static void snapBack() {
        Minecraft mc = Minecraft.getInstance();
        Entity marker = anchor;
        // Cleared first so active() and the render handlers stop at once, whatever the later steps
        // do.
        anchor = null;
        if (paralysis != null) {
            mc.getSoundManager().stop(paralysis);
            paralysis = null;
        }
        // The camera goes back only if it still hangs from the marker, so a camera taken by
        // something else is left alone.
        if (mc.player != null && mc.getCameraEntity() == marker) {
            mc.setCameraEntity(mc.player);
        }
        if (previousCameraType != null) {
            mc.options.setCameraType(previousCameraType);
            previousCameraType = null;
        }
        // The marker is despawned only in the level it was spawned in.
        if (marker != null && anchorLevel != null && mc.level == anchorLevel) {
            PhantomManager.despawn(anchorLevel, marker);
        }
        anchorLevel = null;
        startScreen = null;
        // With shieldId 0, as cancel leaves it, no END is sent.
        endShield(shieldId);
        shieldId = 0;
    }

    /** Drops any queued request and ends a running one without sending END for its shield. */
    static void cancel() {
        pending = null;
        // Clearing it before snapBack is what suppresses END.
        shieldId = 0;
        if (anchor != null) {
            snapBack();
        }
    }

    /** Tell the server the shield is over. */
    private static void endShield(int id) {
        sendShield(id, ClientShieldPayload.Action.END);
    }

    private static void sendShield(int id, ClientShieldPayload.Action action) {
        // Id 0 means no shield. A failed send is logged at debug and not thrown, so ending the
        // effect never aborts.
        if (id == 0 || !ClientState.synced() || Minecraft.getInstance().getConnection() == null) {
            return;
        }
        try {
            PacketDistributor.sendToServer(new ClientShieldPayload(id, action));
        } catch (RuntimeException e) {
            MiraLia.LOGGER.debug("[SFO] could not send shield {} {}", action, id, e);
        }
    }

    // --- what this is not ---------------------------------------------------------

    /** No hands are drawn while out of the body. */
    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        if (anchor != null) {
            event.setCanceled(true);
        }
    }

    /** The player's own nameplate is hidden while the camera looks at them. */
    @SubscribeEvent
    public static void onRenderNameTag(RenderNameTagEvent event) {
        if (anchor != null && event.getEntity() == Minecraft.getInstance().player) {
            event.setCanRender(TriState.FALSE);
        }
    }

    /** Crosshair and chat are hidden while out of the body. */
    @SubscribeEvent
    public static void onRenderGuiLayer(RenderGuiLayerEvent.Pre event) {
        if (anchor != null
                && (VanillaGuiLayers.CROSSHAIR.equals(event.getName())
                        || VanillaGuiLayers.CHAT.equals(event.getName()))) {
            event.setCanceled(true);
        }
    }

    /** The in-bed chat screen is not drawn while out of the body. */
    @SubscribeEvent
    public static void onRenderScreen(ScreenEvent.Render.Pre event) {
        if (anchor != null && event.getScreen() instanceof InBedChatScreen) {
            event.setCanceled(true);
        }
    }
}
