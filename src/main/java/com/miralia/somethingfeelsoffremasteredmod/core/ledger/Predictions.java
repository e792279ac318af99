package com.miralia.somethingfeelsoffremasteredmod.core.ledger;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DayClock;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

/**
 * Marrow predicts, and then scores itself.
 *
 * <p>At dawn a prediction is written per player: a day, an hour, a place and a
 * journal text key. It is fulfilled quietly when the player turns up, and each
 * fulfilment bumps the {@code as_written} tally.
 *
 * <p>Two kinds of claim:
 * <ul>
 *   <li><b>Dusk</b> – from the haunts' hour histogram: where this player
 *       usually is around dusk.</li>
 *   <li><b>First container</b> – from the habit table, once its usual first
 *       container has at least three openings: the first container of the day
 *       is opened there.</li>
 * </ul>
 */
public final class Predictions {
    /** Journal text keys. */
    public static final String KEY_DUSK = "miralia.ledger.prediction.dusk";
    public static final String KEY_DUSK_HOME = "miralia.ledger.prediction.dusk_home";
    public static final String KEY_FIRST_CONTAINER = "miralia.ledger.prediction.first_container";

    /** The hour a dusk prediction is written for. */
    public static final int DUSK_HOUR = 18;

    /** Openings of the usual first container needed before it is predicted. */
    private static final int MIN_SAMPLES = 3;

    private Predictions() {}

    public static void bootstrap() {
        DayClock.onDawn(Predictions::dawn);
        DayClock.onDusk(Predictions::dusk);
    }

    // ---- dawn: write the book ----

    private static void dawn(ServerLevel overworld) {
        long day = DayClock.dayIndex();
        for (ServerPlayer player : overworld.getServer().getPlayerList().getPlayers()) {
            // Each player is isolated, so one failed prediction does not stop the rest from being
            // written.
            try {
                predict(player, day);
            } catch (RuntimeException e) {
                MiraLia.LOGGER.error("[SFO] morning prediction failed", e);
            }
        }
    }

    /**
     * Today's predictions. Nothing is written if a dusk prediction for
     * {@code day} already exists.
     */
    public static void predict(ServerPlayer player, long day) {
        Ledger ledger = player.getData(ModAttachments.LEDGER);

        // Only an existing dusk claim stops a rerun. On a day with no dusk claim, running again
        // can add a second first-container claim.
        if (ledger.predictions().stream().anyMatch(p -> p.day() == day && isDusk(p))) return;

        // ---- dusk: where they usually are by then ----
        duskPlace(ledger).ifPresent(home -> {
            // The name is frozen at dawn. If the derived mine or field or the latest sign changes
            // later, the player's position may no longer resolve to this text.
            PlaceNamer.Place place = PlaceNamer.name(player, home);
            boolean hearth = place.kind() == PlaceNamer.Kind.HOME;
            ledger.addPrediction(new Ledger.Prediction(day, DUSK_HOUR, place.text(),
                    hearth ? KEY_DUSK_HOME : KEY_DUSK, false));
        });

        // ---- the first container: where their hand opens the day ----
        ledger.habits().usualFirstContainer()
                .filter(c -> c.opens() >= MIN_SAMPLES)
                .ifPresent(c -> {
                    String place = PlaceNamer.text(player, c.pos());
                    // Hour -1: this claim has no hour and is settled by onFirstContainer, not at
                    // dusk.
                    ledger.addPrediction(new Ledger.Prediction(day, -1, place, KEY_FIRST_CONTAINER, false));
                });
    }

    /**
     * The place a player is usually in around dusk.
     *
     * <p>The haunt with the most samples in the hours around {@link #DUSK_HOUR}
     * wins, if it has more than two. Its position is the first top routine
     * mark in that region, else the region's centre at y 64.
     */
    static Optional<GlobalPos> duskPlace(Ledger ledger) {
        Ledger.Haunt evening = null;
        // Starting at 2 means a haunt needs at least 3 samples in the window. A later haunt must
        // beat the current best outright, so ties keep the earlier one.
        int weight = 2;
        for (Ledger.Haunt h : ledger.haunts()) {
            int[] hours = h.hours();
            // Reads hours 17, 18 and 19. DUSK_HOUR ± 1 must stay inside the hours array.
            int w = hours[DUSK_HOUR - 1] + hours[DUSK_HOUR] + hours[DUSK_HOUR + 1];
            if (w > weight) { weight = w; evening = h; }
        }
        if (evening == null) return Optional.empty();
        // Prefer a routine mark in the region, else the region's centre;
        // place identity is by region, so the matcher will find it again.
        final Ledger.Haunt haunt = evening;
        // Takes the first matching mark in the order topMarks(128) returns.
        Optional<GlobalPos> mark = ledger.routine().topMarks(128).stream()
                .filter(m -> m.pos().dimension() == haunt.dimension()
                        && Ledger.regionKey(m.pos().pos()) == haunt.region())
                .findFirst()
                .map(Ledger.Mark::pos);
        if (mark.isPresent()) return mark;
        // A region spans 128 blocks (<< 7), and +64 is its centre. e.g. region x 2, z -1 gives
        // block 320, -64.
        int x = (ChunkPos.getX(haunt.region()) << 7) + 64;
        int z = (ChunkPos.getZ(haunt.region()) << 7) + 64;
        return Optional.of(GlobalPos.of(haunt.dimension(),
                new BlockPos(x, 64, z)));
    }

    // ---- dusk: score every open dusk claim against where the player is now ----

    private static void dusk(ServerLevel overworld) {
        long day = DayClock.dayIndex();
        for (ServerPlayer player : overworld.getServer().getPlayerList().getPlayers()) {
            Ledger ledger = player.getData(ModAttachments.LEDGER);
            List<Ledger.Prediction> predictions = ledger.predictions();
            for (int i = 0; i < predictions.size(); i++) {
                Ledger.Prediction p = predictions.get(i);
                // Already fulfilled claims are skipped so the tally is bumped once per claim.
                if (p.day() != day || p.fulfilled() || !isDusk(p)) continue;
                // Scored only where the player stands when dusk fires. Being in another dimension,
                // or in a region now named differently, misses.
                if (PlaceNamer.here(player).text().equals(p.place())) {
                    fulfil(player, ledger, i);
                }
            }
        }
    }

    // ---- fulfilment events ----

    /** Fulfils today's first-container claim when the usual first container is
     *  opened and its place name matches the prediction's. */
    static void onFirstContainer(ServerPlayer player, GlobalPos pos) {
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        // Only the exact position of the usual first container can fulfil this claim.
        if (!ledger.habits().usualFirstContainer().map(c -> c.pos().equals(pos)).orElse(false)) return;
        long day = DayClock.dayIndex();
        String place = PlaceNamer.text(player, pos);
        List<Ledger.Prediction> predictions = ledger.predictions();
        for (int i = 0; i < predictions.size(); i++) {
            Ledger.Prediction p = predictions.get(i);
            if (p.day() == day && !p.fulfilled() && KEY_FIRST_CONTAINER.equals(p.text())
                    && p.place().equals(place)) {
                fulfil(player, ledger, i);
            }
        }
    }

    public static boolean isDusk(Ledger.Prediction prediction) {
        // Both keys are dusk claims; KEY_DUSK_HOME only marks that the predicted place was the
        // hearth.
        return KEY_DUSK.equals(prediction.text()) || KEY_DUSK_HOME.equals(prediction.text());
    }

    private static void fulfil(ServerPlayer player, Ledger ledger, int index) {
        ledger.fulfilPrediction(index);
        ledger.bumpTally("as_written");
        MiraLia.LOGGER.debug("[SFO] {} prediction came true", player.getGameProfile().getName());
    }
}
