// Stand-in for FML's ModConfig: one registered config of a mod (type, spec, file name); the host loads it.
package net.neoforged.fml.config;

import java.nio.file.Path;
import java.util.Locale;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModConfig {
    private final Type type;
    private final ModConfigSpec spec;
    private final String fileName;

    public ModConfig(Type type, ModConfigSpec spec, ModContainer container) {
        this.type = type;
        this.spec = spec;
        this.fileName = container.getModId() + "-" + type.extension() + ".toml";
    }

    public Type getType() { return type; }

    public ModConfigSpec getSpec() { return spec; }

    /** Reads dir/fileName when present (missing or bad values fall back to defaults), writes it back whole, marks the spec loaded. */
    public void load(Path dir) { spec.load(dir.resolve(fileName)); }

    public enum Type {
        COMMON, CLIENT, SERVER, STARTUP;

        public String extension() { return name().toLowerCase(Locale.ROOT); }
    }
}
