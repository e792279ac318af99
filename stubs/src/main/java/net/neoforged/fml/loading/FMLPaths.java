// Stand-in for FML's FMLPaths: the game folder (run/ unless the host sets another) and its config folder.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""), CONFIGDIR("config");

    public static Path gameDir = Path.of("run").toAbsolutePath();
    private final String relative;

    FMLPaths(String relative) { this.relative = relative; }

    public Path get() { return relative.isEmpty() ? gameDir : gameDir.resolve(relative); }
}
