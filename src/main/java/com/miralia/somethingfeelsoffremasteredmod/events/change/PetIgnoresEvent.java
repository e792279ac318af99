package com.miralia.somethingfeelsoffremasteredmod.events.change;

import com.miralia.somethingfeelsoffremasteredmod.core.descent.DayClock;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventFamily;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventKind;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventTier;
import com.miralia.somethingfeelsoffremasteredmod.core.director.HorrorEvent;
import com.miralia.somethingfeelsoffremasteredmod.core.illusion.TamperLog;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * A named pet ignores the player: the director arms the event for the day,
 * and the next interaction with one of the player's named living pets is
 * cancelled while the pet turns its head away.
 */
public final class PetIgnoresEvent extends HorrorEvent {
    public static final String ID = "pet_ignores";
    /**
     * Compared against squared distance, so 64 blocks becomes 4096 in the check below.
     */
    private static final double NEAR = 64.0;

    /** Last refusal per player: [0] = server tick, [1] = target entity id.
     * A second interaction with the same pet in the same tick (the other
     * hand) is refused as well. */
    private static final Map<UUID, long[]> REFUSED = new HashMap<>();

    @Override public String id() { return ID; }
    @Override public EventFamily family() { return EventFamily.CHANGE; }
    @Override public EventKind kind() { return EventKind.REAL; }
    @Override public EventTier tier() { return EventTier.MINOR; }
    @Override public int minPhase() { return 4; }
    @Override public int cooldownSeconds() { return 0; }
    @Override public float tensionDelta() { return 3.0f; }
    @Override public boolean personal(EventContext ctx) { return true; }

    @Override
    public boolean run(EventContext ctx) {
        // Only arms the day; the refusal happens on the next interaction.
        ChangeData data = ChangeData.get(ctx.server());
        ChangeData.PlayerChange st = data.of(ctx.server(), ctx.player().getUUID());
        st.petArmedDay = ctx.dayIndex();
        data.setDirty();
        return true;
    }

    @Override
    public boolean canRun(EventContext ctx) {
        var st = ChangeData.player(ctx.server(), ctx.player().getUUID());
        // A forced run skips the once-a-day checks but still needs a named pet within range.
        if (!ctx.forced() && (ctx.usedToday(ID) || st.petArmedDay == ctx.dayIndex())) return false;
        return nearbyPet(ctx.player()) != null;
    }

    private static Entity nearbyPet(ServerPlayer player) {
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        for (Ledger.Pet pet : ledger.livingPets()) {
            // Unnamed pets never count, here or in onInteract, so the armed day can only be used
            // up on a named one.
            if (pet.name().isEmpty()) continue;
            Entity e = player.serverLevel().getEntity(pet.uuid());
            if (e == null || !e.isAlive()) continue;
            if (e.distanceToSqr(player) > NEAR * NEAR) continue;
            return e;
        }
        return null;
    }

    // ---- interception ----

    /** Cancels the first interaction with a named pet on the armed day and
     * turns the pet's head away from the player. */
    static void onInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (event.getLevel().isClientSide()) return;
        Entity target = event.getTarget();
        long tick = player.server.getTickCount();
        long[] refused = REFUSED.get(player.getUUID());
        // The first refusal disarms the day, so without this match the other hand's interaction
        // with the same pet in that tick would go through.
        if (refused != null && refused[0] == tick && refused[1] == target.getId()) {
            cancel(event);
            return;
        }
        ChangeData data = ChangeData.get(player.server);
        var st = data.of(player.server, player.getUUID());
        // Only the day armed by run counts; any other day lets the interaction proceed.
        if (st.petArmedDay != DayClock.dayIndex()) return;
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        boolean named = ledger.livingPets().stream()
                .anyMatch(p -> !p.name().isEmpty() && p.uuid().equals(target.getUUID()));
        if (!named) return;

        cancel(event);
        REFUSED.put(player.getUUID(), new long[] { tick, target.getId() });
        // Disarms the day so only the first interaction is refused; the REFUSED entry covers the
        // second hand.
        st.petArmedDay = Long.MIN_VALUE;
        data.setDirty();
        if (target instanceof LivingEntity living) {
            // The yaw points from the player toward the pet; the look point lies 4 blocks further
            // along it, beyond the pet.
            float away = ChangeKit.yawTo(player.position(), living.position());
            // The head turns toward a point away from the player.
            var look = living.position().add(
                    Vec3.directionFromRotation(0f, away).scale(4.0));
            living.setYHeadRot(away);
            if (living instanceof Mob mob) {
                // Mobs also get their look control aimed at that point at eye height, turning at
                // most 30 degrees per step.
                mob.getLookControl().setLookAt(look.x, living.getEyeY(), look.z, 30f, 30f);
            }
        }
        TamperLog.get(player.server).log(player.getUUID(), TamperLog.Kind.OTHER, player.level().dimension(),
                target.blockPosition(), ID);
    }

    private static void cancel(PlayerInteractEvent.EntityInteract event) {
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.FAIL);
    }
}
