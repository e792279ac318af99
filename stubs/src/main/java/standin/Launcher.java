// Stand-in host: the launcher (NeoForge's loader and the game's main): boots a singleplayer game and reads typed lines.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public final class Launcher {
    private Launcher() {}

    /** Usage: [--gamedir DIR] [--world NAME] [--gametest]; then one typed line per action (see the README). */
    public static void main(String[] args) throws IOException {
        Path gameDir = Path.of("run");
        String world = "world";
        boolean gametest = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--gamedir" -> gameDir = Path.of(args[++i]);
                case "--world" -> world = args[++i];
                case "--gametest" -> gametest = true;
                default -> throw new IllegalArgumentException("unknown argument " + args[i]);
            }
        }
        if (gametest) {
            // The game-test server: a dedicated-server boot on a fresh world, every @GameTestHolder test, each result printed.
            System.exit(GameTestServer.run(GameTestServer.boot(gameDir)) == 0 ? 0 : 1);
        }
        try (Game game = Game.boot(gameDir, world)) {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            while (game.clientRunning() && (line = in.readLine()) != null) game.run(line);
        }
        System.exit(0);
    }
}
