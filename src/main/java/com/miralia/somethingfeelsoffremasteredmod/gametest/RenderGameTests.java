/*
 * Runs two in-game tests that collect each failed expectation as a text line in a per-test problem
 * list instead of stopping at the first one, then report them all at once through finish.
 * controllers builds one of each of four creatures from the registry, compares the controller
 * names each registers with an ordered expected list, drives the Onlooker through its pose
 * triggers, and discards the entities. animationNames reads three animation JSON files from the
 * classpath and checks that expected animation keys are present. The check, animations and
 * expectControllers helpers append to the list that finish finally drains.
 */
package com.miralia.somethingfeelsoffremasteredmod.gametest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.entity.EffigyEntity;
import com.miralia.somethingfeelsoffremasteredmod.entity.EffigyPose;
import com.miralia.somethingfeelsoffremasteredmod.entity.OnlookerEntity;
import com.miralia.somethingfeelsoffremasteredmod.entity.OnlookerForm;
import com.miralia.somethingfeelsoffremasteredmod.entity.RemnantEntity;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModEntities;
import com.miralia.somethingfeelsoffremasteredmod.understudy.UnderstudyEntity;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animation.AnimatableManager;

/**
 * In-game checks of the GeckoLib wiring that a mistake can break without breaking the build:
 *
 *   1. Each creature registers exactly the expected animation controllers.
 *   2. Each animation file contains the animation names the creatures refer to.
 */
@GameTestHolder("miralia")
@PrefixGameTestTemplate(false)
public class RenderGameTests {

    private static final String EMPTY = "empty";
    /**
     * The leading slash makes Class.getResourceAsStream resolve from the classpath root instead of
     * this class's package.
     */
    private static final String ANIMATIONS =
            "/assets/miralia/animations/entity/";

    /**
     * Each creature must register exactly the expected controllers, in order —
     * Understudy/Remnant movement + action, Onlooker/Effigy pose + action.
     */
    @GameTest(template = EMPTY)
    public static void controllers(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        List<String> problems = new ArrayList<>();

        // create builds each entity without spawning it; a null result is not thrown here but
        // reported later by expectControllers.
        UnderstudyEntity understudy = ModEntities.UNDERSTUDY.get().create(level);
        OnlookerEntity onlooker = ModEntities.ONLOOKER.get().create(level);
        RemnantEntity remnant = ModEntities.REMNANT.get().create(level);
        EffigyEntity effigy = ModEntities.EFFIGY.get().create(level);

        expectControllers(problems, understudy, "movement", "action");
        expectControllers(problems, onlooker, "pose", "action");
        expectControllers(problems, remnant, "movement", "action");
        expectControllers(problems, effigy, "pose", "action");

        // Triggering a pose must change the Onlooker's server-side stance.
        if (onlooker != null) {
            // The pose checks run in sequence and each depends on the stance left by the previous
            // trigger.
            check(problems, onlooker.stance() == OnlookerEntity.Stance.IDLE,
                    "a new Onlooker is not idle");
            onlooker.triggerPose("lean");
            check(problems, onlooker.stance() == OnlookerEntity.Stance.LEAN,
                    "POSE_LEAN did not lean");
            onlooker.triggerPose("seated");
            check(problems, onlooker.stance() == OnlookerEntity.Stance.SEATED,
                    "POSE_SEATED did not sit");

            // The head tilt is TALL-only: the default form must ignore it.
            onlooker.triggerPose("head_tilt");
            check(problems, onlooker.stance() == OnlookerEntity.Stance.SEATED,
                    "a SILHOUETTE took the TALL-only head tilt");
            // Only after the ignored attempt does the form switch to TALL, so the same trigger is
            // now expected to take effect.
            onlooker.setForm(OnlookerForm.TALL);
            onlooker.triggerPose("head_tilt");
            check(problems, onlooker.stance() == OnlookerEntity.Stance.HEAD_TILT,
                    "the TALL form did not tilt its head");
        }

        // Every entity that was created is discarded; null entries from a failed create are
        // skipped.
        for (net.minecraft.world.entity.Entity e :
                new net.minecraft.world.entity.Entity[]{understudy, onlooker, remnant, effigy}) {
            if (e != null) e.discard();
        }
        finish(helper, problems);
    }

    /**
     * The animation files must contain every animation name the creatures refer to.
     */
    @GameTest(template = EMPTY)
    public static void animationNames(GameTestHelper helper) {
        List<String> problems = new ArrayList<>();

        // A missing or malformed file yields an empty set, so each expected name for that file
        // also fails. For example, a missing understudy file adds one "missing" line plus fourteen
        // "lacks" lines.
        Set<String> understudy = animations(problems, "understudy.animation.json");
        Set<String> onlooker = animations(problems, "onlooker.animation.json");
        Set<String> effigy = animations(problems, "effigy.animation.json");

        // If one of these is missing from the file, GeckoLib plays nothing — it does not throw.
        for (String name : new String[]{
                "animation.understudy.idle", "animation.understudy.walk",
                "animation.understudy.walk_stiff", "animation.understudy.stand_on_mark",
                "animation.understudy.wave", "animation.understudy.swing_mimic",
                "animation.understudy.lie_down", "animation.understudy.bow",
                "animation.understudy.stumble", "animation.understudy.collapse",
                "animation.understudy.lean", "animation.understudy.seated",
                "animation.understudy.audience_turn", "animation.understudy.step_back"}) {
            check(problems, understudy.contains(name), "understudy.animation.json lacks " + name);
        }
        for (String name : new String[]{
                "animation.onlooker.idle_sway", "animation.onlooker.head_tilt",
                "animation.onlooker.lean", "animation.onlooker.seated",
                "animation.onlooker.audience_turn", "animation.onlooker.step_back"}) {
            check(problems, onlooker.contains(name), "onlooker.animation.json lacks " + name);
        }
        // Every Effigy pose names its own animation, plus the shared audience turn.
        for (EffigyPose pose : EffigyPose.values()) {
            check(problems, effigy.contains(pose.animation()),
                    "effigy.animation.json lacks " + pose.animation());
        }
        check(problems, effigy.contains("animation.effigy.audience_turn"),
                "effigy.animation.json lacks audience_turn");

        finish(helper, problems);
    }

    @SuppressWarnings("unchecked")
    private static void expectControllers(List<String> problems, software.bernie.geckolib.animatable.GeoEntity entity, String... expected) {
        // A null entity gives one generic problem, since there is no class name to report.
        if (entity == null) {
            problems.add("could not create an entity");
            return;
        }
        String name = entity.getClass().getSimpleName();
        AnimatableManager<software.bernie.geckolib.animatable.GeoEntity> manager =
                entity.getAnimatableInstanceCache().getManagerForId(((net.minecraft.world.entity.Entity) entity).getId());
        List<String> actual = new ArrayList<>(manager.getAnimationControllers().keySet());
        // List.equals compares position by position, so the right names in a different order, an
        // extra controller, or a missing one all fail.
        check(problems, actual.equals(List.of(expected)),
                name + " controllers " + actual + ", expected " + java.util.List.of(expected));
    }

    private static Set<String> animations(List<String> problems, String file) {
        // Try-with-resources closes the stream; getResourceAsStream returns null rather than
        // throwing when the file is absent.
        try (InputStream in = RenderGameTests.class.getResourceAsStream(ANIMATIONS + file)) {
            if (in == null) {
                problems.add("missing " + file);
                return Set.of();
            }
            // Returns the keys of the top-level "animations" object. If that member is absent,
            // getAsJsonObject returns null and keySet throws a NullPointerException, which the
            // catch below turns into an "unreadable" problem.
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("animations").keySet();
        } catch (RuntimeException | java.io.IOException e) {
            problems.add("unreadable " + file + ": " + e);
            return Set.of();
        }
    }

    private static void check(List<String> problems, boolean condition, String message) {
        if (!condition) problems.add(message);
    }

    private static void finish(GameTestHelper helper, List<String> problems) {
        if (problems.isEmpty()) {
            helper.succeed();
            return;
        }
        // Every problem is logged, but the failure message carries only the first five. For
        // example, with eight problems the message reads "8 problem(s): " followed by five entries
        // joined with " | ".
        problems.forEach(p -> MiraLia.LOGGER.error("[SFO gametest] {}", p));
        helper.fail(problems.size() + " problem(s): "
                + String.join(" | ", problems.subList(0, Math.min(5, problems.size()))));
    }
}
