package com.miralia.somethingfeelsoffremasteredmod.client.meta;

import com.miralia.somethingfeelsoffremasteredmod.config.ClientConfig;
import com.miralia.somethingfeelsoffremasteredmod.net.MetaTemplates;

import java.util.Optional;

import net.minecraft.client.gui.components.SplashRenderer;
import net.minecraft.client.gui.screens.TitleScreen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * The splash tamper: a splash queued in the meta store is shown once on the next
 * title screen, in place of the ordinary splash.
 */
@EventBusSubscriber(modid = "miralia", value = Dist.CLIENT)
public final class TitleScreenTamper {
    private TitleScreenTamper() {
    }

    /**
     * Queues {@code splashId}'s text as the next title-screen splash and saves it.
     * Returns {@code false}, writing nothing, when the id names no
     * {@link MetaTemplates.Splash}.
     */
    public static boolean queue(int splashId) {
        // Validated first, so an unknown id leaves the stored state untouched.
        if (find(splashId).isEmpty()) return false;
        ClientMetaState state = ClientMetaState.get();
        state.setPendingSplash(splashId);
        state.saveNow();
        return true;
    }

    /**
     * Replaces the title screen's splash with the queued one, once, rendered by the
     * ordinary {@link SplashRenderer}.
     */
    @SubscribeEvent
    public static void onInit(ScreenEvent.Init.Pre event) {
        if (!(event.getScreen() instanceof TitleScreen title)
                || !ClientConfig.metaTitleScreen()) return;
        ClientMetaState state = ClientMetaState.get();
        // A value of 0 means no splash is queued.
        if (state.pendingSplash() == 0) return;

        // Consumed even when the id resolves to nothing, so no stale pick lingers.
        Optional<String> text = find(state.pendingSplash()).flatMap(s -> MetaText.plain(s.langKey()));
        state.consumePendingSplash();
        // When the text does not resolve, the screen keeps its ordinary splash.
        text.ifPresent(t -> title.splash = new SplashRenderer(t));
    }

    /** Resolves a queued {@link MetaTemplates.Splash} id — unknown ids play nothing. */
    private static Optional<MetaTemplates.Splash> find(int id) {
        for (MetaTemplates.Splash s : MetaTemplates.Splash.values()) {
            // The first enum constant with a matching id wins.
            if (s.id() == id) return Optional.of(s);
        }
        return Optional.empty();
    }
}
