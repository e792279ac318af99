package com.miralia.somethingfeelsoffremasteredmod.finale;

import com.miralia.somethingfeelsoffremasteredmod.config.ServerConfig;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DayClock;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentManager;
import com.miralia.somethingfeelsoffremasteredmod.core.director.DirectorHooks;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * The finale's arming conditions: the warning state, the start decision, the
 * strike mode, and the base checks that hold an onset.
 *
 * Hard floors: never while at night is over, hurt or recently hurt, riding, in a
 * non-default container menu, sleeping, spectating or dead, with a hostile
 * within 16 blocks, away from the hearth, or near another running finale.
 */
@EventBusSubscriber(modid = "miralia")
public final class FinaleConditions {

	private FinaleConditions() {}

	/** Active ticks in one hour. */
	public static final long HOUR_TICKS = 72000L;
	/** Active time required since the warning's delivery. */
	public static final long WARNING_ACTIVE_TICKS = 2 * HOUR_TICKS;
	/**
	 * Counted as the day-index difference since delivery, not as nights slept.
	 */
	public static final long WARNING_NIGHTS = 2L;
	/** Active time after descent completion that arms the finale regardless of familiarity. */
	public static final long FALLBACK_ACTIVE_TICKS = 5 * HOUR_TICKS;
	/**
	 * After this many postponed nights with the warning unread or undelivered,
	 * the decision becomes a forced holdover.
	 */
	public static final int MAX_POSTPONED_UNREAD = 3;
	/** Distance from the hearth within which the player counts as home. */
	public static final double HOME_RADIUS = 32.0D;
	/** Hostile proximity floor. */
	public static final double HOSTILE_RADIUS = 16.0D;
	/** How long "recently hurt" lasts. */
	public static final int HURT_COOLDOWN_TICKS = 600;
	/** Another running finale within this distance holds this player's onset. */
	public static final double OTHER_FINALE_RADIUS = 64.0D;

	/** System property enabling real strikes outside production. */
	public static final String ALLOW_REAL_STRIKE = "sfo.allowRealStrike";

	/** State of the warning, in ladder order. */
	public enum Warning { NOT_DELIVERED, UNREAD, WAITING, SATISFIED }

	/** What the armed check does for one read. */
	public enum Decision { WAIT, POSTPONE, START, START_FORCED_HOLDOVER }

	/** Server tick of each player's last damage. */
	private static final Map<UUID, Long> LAST_HURT = new HashMap<>();

	/**
	 * The warning state from ledger inputs: not delivered, unread, or read and
	 * satisfied once both the active time and the night count since delivery
	 * have passed (the delivery day is raised to {@code deliveredFloorDay}).
	 */
	public static Warning warning(Ledger ledger, long activeTicks, long dayIndex, long deliveredFloorDay) {
		Optional<Ledger.Flag> delivered = ledger.flag("PLAYBILL_CLOSING_DELIVERED");
		if (delivered.isEmpty()) return Warning.NOT_DELIVERED;
		if (!ledger.hasFlag("STRIKE_WARNING_READ")) return Warning.UNREAD;
		// The flag's value is the active-tick count at delivery and its extra is the delivery day.
		// For example, with delivery at tick 100000 on day 5 and a floor of 7, the warning is
		// satisfied once activeTicks reaches 244000 and dayIndex reaches 9.
		long deliveredTicks = Math.max(0L, delivered.get().value());
		// A floor of -1 leaves the recorded day in place.
		long deliveredDay = Math.max(delivered.get().extra(), deliveredFloorDay);
		boolean hours = activeTicks - deliveredTicks >= WARNING_ACTIVE_TICKS;
		boolean nights = dayIndex - deliveredDay >= WARNING_NIGHTS;
		return hours && nights ? Warning.SATISFIED : Warning.WAITING;
	}

	/**
	 * The start decision. Off the strike path, or with a satisfied warning, it
	 * starts. Otherwise a forced holdover starts as a holdover, as does an
	 * unread/undelivered warning after {@link #MAX_POSTPONED_UNREAD} postponed
	 * nights; anything else postpones.
	 */
	public static Decision decide(boolean strikePath, Warning warning, int postponedNights, boolean forcedHoldover) {
		// Off the strike path the warning state is irrelevant, and the decision always starts.
		if (!strikePath || warning == Warning.SATISFIED) return Decision.START;
		// A forced holdover wins over postponing for any warning short of SATISFIED.
		if (forcedHoldover) return Decision.START_FORCED_HOLDOVER;
		boolean unread = warning == Warning.UNREAD || warning == Warning.NOT_DELIVERED;
		// WAITING (read but not yet satisfied) never forces a holdover. It postpones until
		// satisfied.
		if (unread && postponedNights >= MAX_POSTPONED_UNREAD) return Decision.START_FORCED_HOLDOVER;
		return Decision.POSTPONE;
	}

	/**
	 * The strike mode from plain inputs. Only a singleplayer owner on a
	 * non-dedicated server with world deletion configured, not declined and not
	 * a forced holdover, gets any strike; otherwise NONE. A dry-run session
	 * dry-runs; an unmet warning gives NONE; a real strike additionally needs
	 * {@code realStrikeAllowedHere}, else it dry-runs.
	 */
	public static StrikeMode strikeMode(boolean deleteWorldConfig, boolean dedicated,
			boolean singleplayerOwner, boolean declined, boolean forcedHoldover,
			boolean warningOk, boolean dryRun, boolean realStrikeAllowedHere) {
		// These gates come before the dry-run check, so even a dry run needs the config, an
		// integrated server, the owner, no decline and no forced holdover.
		if (!deleteWorldConfig || dedicated || !singleplayerOwner
				|| declined || forcedHoldover) return StrikeMode.NONE;
		// A dry run skips the warning requirement entirely.
		if (dryRun) return StrikeMode.DRY_RUN;
		if (!warningOk) return StrikeMode.NONE;
		return realStrikeAllowedHere ? StrikeMode.REAL : StrikeMode.DRY_RUN;
	}

	/**
	 * Whether a real strike may run here: a production build, or the
	 * {@link #ALLOW_REAL_STRIKE} system property set.
	 */
	public static boolean realStrikeAllowedHere() {
		// Boolean.getBoolean is true only when the property is set to "true", ignoring case.
		return FMLEnvironment.production
				|| Boolean.getBoolean(ALLOW_REAL_STRIKE);
	}

	/**
	 * Whether this player takes the strike path: world deletion configured, an
	 * integrated server, and the player is its singleplayer owner.
	 */
	public static boolean strikePath(ServerPlayer player) {
		MinecraftServer server = player.server;
		return ServerConfig.finaleDeleteWorld()
				&& !server.isDedicatedServer()
				&& server.isSingleplayerOwner(player.getGameProfile());
	}

	/** The warning state for a player, using the session's warning-seen day as the floor. */
	public static Warning warning(ServerPlayer player) {
		Ledger ledger = player.getData(ModAttachments.LEDGER);
		// Without a session the floor is -1, so the recorded delivery day stands.
		long floor = FinaleSavedData.get(player.server).session(player.getUUID())
				.map(FinaleSavedData.Session::warningSeenDay).orElse(-1L);
		return warning(ledger, ledger.activeTicks(), DayClock.dayIndex(), floor);
	}

	/** Whether the warning is {@link Warning#SATISFIED}. */
	public static boolean warningSatisfied(ServerPlayer player) {
		return warning(player) == Warning.SATISFIED;
	}

	/** Whether the warning has been read. */
	public static boolean warningOpened(ServerPlayer player) {
		Warning warning = warning(player);
		return warning == Warning.WAITING || warning == Warning.SATISFIED;
	}

	/** The strike mode for a session, from the live config and server state.
	 * With {@code skipWarningWait} a read warning is enough; otherwise it must
	 * be satisfied. */
	public static StrikeMode strikeMode(ServerPlayer player, FinaleSavedData.Session session) {
		// skipWarningWait drops only the time and night wait. The warning must still be read.
		boolean warningOk = session.skipWarningWait() ? warningOpened(player) : warningSatisfied(player);
		return strikeMode(ServerConfig.finaleDeleteWorld(),
				player.server.isDedicatedServer(),
				player.server.isSingleplayerOwner(player.getGameProfile()),
				session.declined(), session.forcedHoldover(), warningOk,
				session.dryRun(), realStrikeAllowedHere());
	}

	/**
	 * Armed once the descent progress is complete and either the player's
	 * familiarity reaches the configured minimum or
	 * {@link #FALLBACK_ACTIVE_TICKS} of active time have passed since the
	 * progress completed.
	 */
	public static boolean armed(ServerPlayer player, FinaleSavedData.Session session) {
		// The descent must be fully complete before familiarity or the fallback are considered.
		if (DescentManager.progress(player.server) < 1.0D) return false;
		float familiarity = player.getData(ModAttachments.DIRECTOR).familiarity();
		if (familiarity >= ServerConfig.finaleMinFamiliarity()) return true;
		long since = session.progressCompleteActiveTicks();
		long now = player.getData(ModAttachments.LEDGER).activeTicks();
		// A negative completion stamp means completion was never recorded, so the fallback cannot
		// arm. Five hours is 360000 active ticks.
		return since >= 0L && now - since >= FALLBACK_ACTIVE_TICKS;
	}

	/**
	 * The first reason an onset is held, in a stable order, or empty when none
	 * applies.
	 */
	public static Optional<String> baseProblem(ServerPlayer player) {
		// Only the first failing check is reported, so reordering changes the reason given. The
		// entity scan and the player loop come last.
		if (!DayClock.isNight()) return Optional.of("not_night");
		Optional<GlobalPos> hearth = DirectorHooks.hearth(player);
		if (hearth.isEmpty()) return Optional.of("no_hearth");
		if (hearth.get().dimension() != player.level().dimension()
				|| hearth.get().pos().distSqr(player.blockPosition()) > HOME_RADIUS * HOME_RADIUS) {
			return Optional.of("away_from_home");
		}
		// Half health or less counts as hurt, e.g. 10 of 20.
		if (player.getHealth() <= player.getMaxHealth() * 0.5F) return Optional.of("hurt");
		Long hurt = LAST_HURT.get(player.getUUID());
		// Recently hurt lasts 600 ticks, thirty seconds at 20 ticks per second, measured against
		// the server tick count.
		if (hurt != null && player.server.getTickCount() - hurt < HURT_COOLDOWN_TICKS) {
			return Optional.of("hurt_recently");
		}
		if (player.isPassenger()) return Optional.of("riding");
		// Any open menu other than the player's own inventory counts as busy.
		if (player.containerMenu != player.inventoryMenu || player.isSleeping()) {
			return Optional.of("busy");
		}
		if (player.isSpectator() || player.isDeadOrDying()) return Optional.of("not_playing");
		// The box is a cuboid grown 16 blocks on every side, so it reaches farther than 16 along
		// the diagonals.
		AABB box = player.getBoundingBox().inflate(HOSTILE_RADIUS);
		List<Mob> hostiles = player.level().getEntitiesOfClass(
				Mob.class, box, mob -> mob instanceof Enemy && mob.isAlive());
		if (!hostiles.isEmpty()) return Optional.of("hostile_near");
		if (otherFinaleNear(player)) return Optional.of("other_finale");
		return Optional.empty();
	}

	/** Whether another player in the same level and nearby has a running finale session. */
	public static boolean otherFinaleNear(ServerPlayer player) {
		FinaleSavedData data = FinaleSavedData.get(player.server);
		for (ServerPlayer other : player.server.getPlayerList().getPlayers()) {
			// Players in other levels never count, even at the same coordinates.
			if (other == player || other.level() != player.level()) continue;
			// 64 blocks is compared squared, as 4096.
			if (other.distanceToSqr(player) > OTHER_FINALE_RADIUS * OTHER_FINALE_RADIUS) continue;
			if (data.session(other.getUUID()).map(FinaleSavedData.Session::running).orElse(false)) {
				return true;
			}
		}
		return false;
	}

	/** Stamps the tick of a player's last hit that dealt more than zero damage. */
	@SubscribeEvent
	public static void onDamage(LivingDamageEvent.Post event) {
		// Hits reduced to zero damage leave no stamp.
		if (event.getEntity() instanceof ServerPlayer player && event.getNewDamage() > 0.0F) {
			LAST_HURT.put(player.getUUID(), (long) player.server.getTickCount());
		}
	}

	/** Drops the player's hurt stamp on logout. */
	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		// A relog therefore also clears the recently-hurt hold.
		LAST_HURT.remove(event.getEntity().getUUID());
	}
}
