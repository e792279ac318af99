package com.miralia.somethingfeelsoffremasteredmod.client.render;

import com.miralia.somethingfeelsoffremasteredmod.block.GhostLightBlock;
import com.miralia.somethingfeelsoffremasteredmod.block.GhostLightBlockEntity;
import com.miralia.somethingfeelsoffremasteredmod.client.ClientPayloadHandlers;
import com.miralia.somethingfeelsoffremasteredmod.config.ClientConfig;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.Cue;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.CueType;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModEntities;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Shows the GHOST_LIGHT_FLICKER cues: a lit ghost light the server names stutters out and back
 * for a moment, on this client only.
 *
 * <p>The cue starts the flicker on the light's block entity; every frame the client's copy of the
 * block is switched between lit and out by a pattern, so the light level really drops, and set
 * back lit when the flicker ends. If the server changes the light meanwhile, its state wins and the
 * flicker lets go. With reduced flashing the stutter is one single dip.
 */
public final class GhostLightRenderer {

    /** Length of one flicker: 0.6 s. */
    static final int FLICKER_TICKS = 12;
    /** The pattern changes every this many milliseconds. */
    private static final long STEP_MILLIS = 60L;

    /** Flickering lights, with the LIT value this client last wrote there. */
    private static final Map<BlockPos, Boolean> FLICKERING = new HashMap<>();

    private GhostLightRenderer() {}

    /** Mod-bus wiring of the cue listener and of the mod's entity renderers. */
    @EventBusSubscriber(modid = "miralia", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            event.enqueueWork(() -> ClientPayloadHandlers.listenCue(CueType.GHOST_LIGHT_FLICKER, GhostLightRenderer::onFlicker));
        }

        @SubscribeEvent
        public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
            event.registerEntityRenderer(ModEntities.UNDERSTUDY.get(), UnderstudyRenderer::new);
            event.registerEntityRenderer(ModEntities.ONLOOKER.get(), ctx -> new GeoEntityRenderer<>(ctx, new OnlookerModel()));
            event.registerEntityRenderer(ModEntities.EFFIGY.get(), EffigyRenderer::new);
            event.registerEntityRenderer(ModEntities.REMNANT.get(), RemnantRenderer::new);
        }
    }

    static void onFlicker(Cue cue) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        BlockPos pos = BlockPos.containing(cue.pos());
        BlockState state = level.getBlockState(pos);
        // An unlit or missing light has nothing to flicker; one already flickering here is out
        // only because of this client.
        if (!(state.getBlock() instanceof GhostLightBlock)
                || (!state.getValue(GhostLightBlock.LIT) && !FLICKERING.containsKey(pos))) return;
        if (level.getBlockEntity(pos) instanceof GhostLightBlockEntity light) {
            light.flicker(level.getGameTime(), FLICKER_TICKS);
            FLICKERING.putIfAbsent(pos, true);
        }
    }

    /** Runs at the start of every frame. */
    public static void onFrame() {
        if (FLICKERING.isEmpty()) return;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            FLICKERING.clear();
            return;
        }
        long now = Util.getMillis();
        boolean reduced = ClientConfig.accessibilityReducedFlashing();
        Iterator<Map.Entry<BlockPos, Boolean>> it = FLICKERING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<BlockPos, Boolean> e = it.next();
            BlockPos pos = e.getKey();
            BlockState state = level.getBlockState(pos);
            // Gone, or changed by the server since this client last wrote it: let go.
            if (!(state.getBlock() instanceof GhostLightBlock) || state.getValue(GhostLightBlock.LIT) != e.getValue()) {
                it.remove();
                continue;
            }
            boolean flickering = level.getBlockEntity(pos) instanceof GhostLightBlockEntity light
                    && light.isFlickering(level.getGameTime());
            boolean lit = !flickering || (!reduced && on(pos, now));
            if (lit != e.getValue()) {
                set(level, pos, state.setValue(GhostLightBlock.LIT, lit));
                e.setValue(lit);
            }
            if (!flickering) it.remove();
        }
    }

    /** Sets every flickering light back lit and forgets them (logout). */
    public static void clear() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) {
            FLICKERING.forEach((pos, lit) -> {
                BlockState state = level.getBlockState(pos);
                if (!lit && state.getBlock() instanceof GhostLightBlock && !state.getValue(GhostLightBlock.LIT)) {
                    set(level, pos, state.setValue(GhostLightBlock.LIT, true));
                }
            });
        }
        FLICKERING.clear();
    }

    /** The stutter: out in about two steps of five, differently for each light. */
    private static boolean on(BlockPos pos, long millis) {
        long step = millis / STEP_MILLIS;
        return Math.floorMod(Mth.murmurHash3Mixer((int) (pos.asLong() * 31 + step)), 5) >= 2;
    }

    private static void set(ClientLevel level, BlockPos pos, BlockState state) {
        // Client-side only: redrawn at once, light recomputed, nothing sent anywhere.
        level.setBlock(pos, state, Block.UPDATE_CLIENTS | Block.UPDATE_IMMEDIATE);
    }
}
