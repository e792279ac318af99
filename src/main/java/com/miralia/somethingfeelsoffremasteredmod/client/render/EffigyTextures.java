package com.miralia.somethingfeelsoffremasteredmod.client.render;

import com.miralia.somethingfeelsoffremasteredmod.client.ClientState;
import com.miralia.somethingfeelsoffremasteredmod.entity.EffigyEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.SpriteTicker;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Decides which texture an effigy shows: its own block's texture, else — for the viewer
 * who owns it — the texture of their most placed block, else a fallback plate.
 *
 * <p>Resolved textures, and failures, are cached per block id.
 */
public final class EffigyTextures {

    public static final ResourceLocation FALLBACK =
            UnderstudyModel.mod("textures/entity/effigy_fallback.png");

    /**
     * Failures are cached as empty too, so blocks without a usable texture are not resolved again
     * every frame. Entries last until clear().
     */
    private static final Map<ResourceLocation, Optional<ResourceLocation>> CACHE = new HashMap<>();

    private EffigyTextures() {}

    public static ResourceLocation texture(EffigyEntity effigy) {
        // The effigy's own block comes first; the owner's palette is used only when it has no
        // usable texture.
        Optional<ResourceLocation> own = resolve(effigy.blockId());
        if (own.isPresent()) return own.get();

        Minecraft mc = Minecraft.getInstance();
        // An effigy with no owner never counts as the viewer's.
        boolean viewersOwn = mc.player != null
                && effigy.owner().map(mc.player.getUUID()::equals).orElse(false);
        if (viewersOwn) {
            Optional<ResourceLocation> palette =
                    ClientState.mostPlacedBlock().flatMap(EffigyTextures::resolve);
            if (palette.isPresent()) return palette.get();
        }
        return FALLBACK;
    }

    /** The block's texture, or empty if it has none worth showing. */
    public static Optional<ResourceLocation> resolve(@Nullable ResourceLocation blockId) {
        if (blockId == null) return Optional.empty();
        return CACHE.computeIfAbsent(blockId, EffigyTextures::compute);
    }

    private static Optional<ResourceLocation> compute(ResourceLocation blockId) {
        try {
            Optional<Block> holder = BuiltInRegistries.BLOCK.getOptional(blockId);
            if (holder.isEmpty() || holder.get() == Blocks.AIR) return Optional.empty();
            BlockState state = holder.get().defaultBlockState();
            // Only full-cube model blocks: the particle sprite stands for one face.
            if (state.getRenderShape() != RenderShape.MODEL
                    || !Block.isShapeFullBlock(state.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO))) {
                return Optional.empty();
            }
            Minecraft mc = Minecraft.getInstance();
            TextureAtlasSprite sprite = mc.getBlockRenderer().getBlockModel(state)
                    .getParticleIcon(ModelData.EMPTY);
            // An animated sprite's file holds all its frames, so it would not show as one face.
            if (sprite == null || sprite.contents().name().equals(MissingTextureAtlasSprite.getLocation())
                    || animated(sprite)) {
                return Optional.empty();
            }
            // ".../textures/<path>.png" — the convention the atlas itself maps.
            ResourceLocation name = sprite.contents().name();
            // For example, sprite minecraft:block/stone becomes
            // minecraft:textures/block/stone.png.
            ResourceLocation texture = name.withPath(p -> "textures/" + p + ".png");
            // Only if the texture file actually exists.
            return mc.getResourceManager().getResource(texture).isPresent()
                    ? Optional.of(texture)
                    : Optional.empty();
        } catch (RuntimeException e) {
            return Optional.empty(); // fall back to the plate
        }
    }

    /** Whether the sprite has an animation ticker. */
    private static boolean animated(TextureAtlasSprite sprite) {
        SpriteTicker ticker = sprite.contents().createTicker();
        // No ticker means the sprite is not animated. A created ticker is closed at once, since it
        // is only used for this check.
        if (ticker == null) return false;
        ticker.close();
        return true;
    }

    /**
     * Cached results depend on the loaded models and resources and stay until this is called.
     */
    static void clear() {
        CACHE.clear();
    }
}
