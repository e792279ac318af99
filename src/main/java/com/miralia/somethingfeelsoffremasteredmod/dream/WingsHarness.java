package com.miralia.somethingfeelsoffremasteredmod.dream;

import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Entry points into {@link DreamManager} and {@link WingsPlots} for tests and dev tools.
 */
public final class WingsHarness {
    private WingsHarness() {}

    /** Registers the area of plot {@code index} in {@code level} as a Wings stand-in. */
    public static WingsDimension.StandIn standInPlot(ServerLevel level, int index, int maxTicks) {
        // The box is the plot's whole area.
        return WingsDimension.standIn(level, WingsPlots.area(index), maxTicks);
    }

    /**
     * Pin {@code player} to plot {@code index} and mark the area around the plot's centre dirty.
     */
    public static void pinPlot(MinecraftServer server, UUID player, int index) {
        WingsPlots plots = WingsPlots.get(server);
        plots.pin(player, index);
        // A single-block box at the centre inflated by 10 each way, which is 21 blocks per axis.
        plots.markDirty(index, new BoundingBox(WingsPlots.centre(index)).inflatedBy(10));
    }

    /**
     * Clear {@code player}'s return record, owed backlog and died-in-Wings flag, and drop their
     * session.
     */
    public static void resetPlayer(ServerPlayer player) {
        DreamReturn ret = player.getData(ModAttachments.DREAM_RETURN);
        ret.clear();
        // Called to empty the owed backlog. The returned value is discarded.
        ret.takeOwed();
        ret.setDiedInWings(false);
        dropSession(player.getUUID());
    }

    /** Where copied blocks are placed relative to, for plot {@code index}. */
    public static BlockPos copyBase(int index) {
        // Example: centre (100, 64, 100) gives base (98, 64, 101).
        return WingsPlots.centre(index).offset(-2, 0, 1);
    }

    /**
     * A plan for plot {@code index}: a 13x13 smooth stone floor one block below the centre, the given
     * blocks placed relative to {@link #copyBase}, spawn three blocks north of the centre, clamped to
     * the plot.
     */
    public static DreamPlan copyPlan(DreamType type, int index, List<DreamBuilder.TemplateBlock> blocks) {
        BlockPos centre = WingsPlots.centre(index);
        DreamPlan plan = new DreamPlan(type, index, centre);
        // -6..6 is 13 per axis, 169 blocks in total, at one below the centre's y.
        for (int dx = -6; dx <= 6; dx++) for (int dz = -6; dz <= 6; dz++)
            plan.put(centre.offset(dx, -1, dz), Blocks.SMOOTH_STONE.defaultBlockState());

        // Sanitised states, with any kept block entity data.
        BlockPos base = copyBase(index);
        for (DreamBuilder.TemplateBlock b : blocks) {
            // Template offsets are relative to copyBase, not the centre.
            plan.put(base.offset(b.rel()), DreamBuilder.sanitize(b.state()), DreamBuilder.keptBlockEntity(b));
        }
        plan.setSpawn(centre.offset(0, 0, -3), 0f, 0f);
        // Clamped after everything is put.
        plan.clampToPlot();
        return plan;
    }

    /** Starts a dream for {@code player} from {@code plan}. */
    public static String start(ServerPlayer player, DreamPlan plan) {
        return DreamManager.startPlan(player, plan);
    }

    /** Drops {@code player}'s dream session. */
    public static boolean dropSession(UUID player) {
        return DreamManager.dropSession(player);
    }

    /** Runs the dream janitor once. */
    public static void runJanitor(MinecraftServer server) {
        DreamManager.janitor(server);
    }
}
