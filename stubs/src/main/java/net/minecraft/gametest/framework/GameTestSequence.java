// Stand-in for Minecraft's GameTestSequence: steps of a game test run in order across ticks (wait until, execute, succeed).
package net.minecraft.gametest.framework;

import java.util.ArrayDeque;
import java.util.Deque;

public class GameTestSequence {
    private final GameTestInfo parent;
    private final Deque<Runnable> events = new ArrayDeque<>();
    private GameTestAssertException lastException;

    GameTestSequence(GameTestInfo parent) { this.parent = parent; }

    /** Retried every tick until it runs without a failed check. */
    public GameTestSequence thenWaitUntil(Runnable check) {
        events.add(check);
        return this;
    }

    /** Runs once; a failed check fails the test. */
    public GameTestSequence thenExecute(Runnable task) {
        events.add(() -> {
            try {
                task.run();
            } catch (GameTestAssertException e) {
                parent.fail(e);
            }
        });
        return this;
    }

    public void thenSucceed() { events.add(parent::succeed); }

    void tickAndContinue() {
        while (!events.isEmpty() && !parent.isDone()) {
            try {
                events.peek().run();
                events.poll();
                lastException = null;
            } catch (GameTestAssertException e) {
                lastException = e;
                return;
            }
        }
    }

    /** At the timeout: one last try, then the test fails with the last unmet check. */
    void tickAndFailIfNotComplete() {
        tickAndContinue();
        if (!events.isEmpty() && !parent.isDone())
            parent.fail(lastException != null ? lastException : new GameTestTimeoutException("Didn't succeed or fail within " + parent.getTimeoutTicks() + " ticks"));
    }
}
