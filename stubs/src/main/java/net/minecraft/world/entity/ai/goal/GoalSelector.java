// Stand-in for Minecraft's GoalSelector: keeps a mob's goals by priority and runs them (flags exclude each other).
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

public class GoalSelector {
    private final List<Entry> goals = new ArrayList<>();
    private int tickCount;

    public void addGoal(int priority, Goal goal) {
        goals.add(new Entry(priority, goal));
        goals.sort(Comparator.comparingInt(e -> e.priority));
    }

    public void removeGoal(Goal goal) { removeAllGoals(g -> g == goal); }

    public void removeAllGoals(Predicate<Goal> filter) {
        for (Entry e : new ArrayList<>(goals)) {
            if (!filter.test(e.goal)) continue;
            if (e.running) { e.running = false; e.goal.stop(); }
            goals.remove(e);
        }
    }

    /**
     * Selection runs on every call here, while Minecraft's Mob runs it only every other tick and
     * in between ticks just the goals that need every-tick updates.
     */
    public void tick() {
        tickCount++;
        List<Entry> snapshot = new ArrayList<>(goals);
        for (Entry e : snapshot) {
            if (e.running && !e.goal.canContinueToUse()) { e.running = false; e.goal.stop(); }
        }
        for (Entry e : snapshot) {
            if (e.running || !goals.contains(e) || !e.goal.canUse()) continue;
            boolean blocked = false;
            for (Entry o : goals) {
                if (o.running && !Collections.disjoint(o.goal.getFlags(), e.goal.getFlags())
                        && (o.priority <= e.priority || !o.goal.isInterruptable())) { blocked = true; break; }
            }
            if (blocked) continue;
            for (Entry o : goals) {
                if (o.running && !Collections.disjoint(o.goal.getFlags(), e.goal.getFlags())) { o.running = false; o.goal.stop(); }
            }
            e.running = true;
            e.goal.start();
        }
        for (Entry e : new ArrayList<>(goals)) {
            if (e.running && (e.goal.requiresUpdateEveryTick() || tickCount % 2 == 0)) e.goal.tick();
        }
    }

    private static final class Entry {
        final int priority;
        final Goal goal;
        boolean running;

        Entry(int priority, Goal goal) { this.priority = priority; this.goal = goal; }
    }
}
