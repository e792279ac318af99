// Stand-in host: the one place where what the player would see or hear is printed, one line each.
package standin;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class HostOutput {
    private static PrintStream out = System.out;
    private static final List<Consumer<String>> WATCHERS = new ArrayList<>();

    private HostOutput() {}

    /** Prints "[kind] text", for example line("chat", "Hello") or line("sound", "miralia:knock at 1 64 2"). */
    public static synchronized void line(String kind, String text) {
        String l = "[" + kind + "] " + text;
        out.println(l);
        for (Consumer<String> w : List.copyOf(WATCHERS)) w.accept(l);
    }

    public static synchronized void setOut(PrintStream stream) { out = stream; }

    /** Tests watch the lines the host prints. */
    public static synchronized void watch(Consumer<String> watcher) { WATCHERS.add(watcher); }

    public static synchronized void unwatch(Consumer<String> watcher) { WATCHERS.remove(watcher); }
}
