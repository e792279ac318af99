// Stand-in for NeoForge's ModConfigSpec: typed config values under sections, loaded from and saved to a plain TOML-like file.
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<String, String> sectionComments;
    private Path file;
    private boolean loaded;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<String, String> sectionComments) {
        this.values = values;
        this.sectionComments = sectionComments;
    }

    public boolean isLoaded() { return loaded; }

    /** Reads the file when it exists (unknown, missing or invalid entries keep their defaults), then writes it back whole. */
    public void load(Path path) {
        file = path;
        for (ConfigValue<?> v : values) v.reset();
        if (Files.exists(path)) {
            Map<String, String> raw = new HashMap<>();
            String section = "";
            try {
                // Only bare [section] headers and key = value lines are read, and list items are
                // later split on every comma, whereas NeoForge reads the file with a full TOML
                // parser.
                for (String line : Files.readAllLines(path)) {
                    String l = line.trim();
                    if (l.isEmpty() || l.startsWith("#")) continue;
                    if (l.startsWith("[") && l.endsWith("]")) {
                        section = l.substring(1, l.length() - 1).trim() + ".";
                    } else if (l.contains("=")) {
                        int eq = l.indexOf('=');
                        raw.put(section + l.substring(0, eq).trim(), l.substring(eq + 1).trim());
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            for (ConfigValue<?> v : values) {
                String text = raw.get(String.join(".", v.path));
                if (text != null) v.read(text);
            }
        }
        loaded = true;
        save();
    }

    /** "section.key = value" for every value (what the stand-in config screen shows). */
    public List<String> entries() {
        List<String> out = new ArrayList<>();
        for (ConfigValue<?> v : values) out.add(String.join(".", v.path) + " = " + (loaded ? v.write() : "(not loaded)"));
        return out;
    }

    public void save() {
        if (file == null) return;
        StringBuilder out = new StringBuilder();
        String section = null;
        for (ConfigValue<?> v : values) {
            String s = String.join(".", v.path.subList(0, v.path.size() - 1));
            if (!s.equals(section)) {
                section = s;
                if (!s.isEmpty()) {
                    comment(out, sectionComments.get(s), "");
                    out.append('[').append(s).append("]\n");
                }
            }
            String indent = s.isEmpty() ? "" : "\t";
            comment(out, v.comment, indent);
            out.append(indent).append(v.path.get(v.path.size() - 1)).append(" = ").append(v.write()).append('\n');
        }
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            Files.writeString(file, out.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void comment(StringBuilder out, String comment, String indent) {
        if (comment == null) return;
        for (String c : comment.split("\n")) out.append(indent).append("#").append(c).append('\n');
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<String, String> sectionComments = new LinkedHashMap<>();
        private final List<String> current = new ArrayList<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        /**
         * The translation key is ignored in this stub; NeoForge stores it for labels on the config
         * screen.
         */
        public Builder translation(String key) { return this; }

        public Builder push(String name) {
            current.add(name);
            if (comment != null) sectionComments.put(String.join(".", current), comment);
            comment = null;
            return this;
        }

        public Builder pop() {
            current.remove(current.size() - 1);
            return this;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = null;
            return value;
        }

        private List<String> path(String name) {
            List<String> p = new ArrayList<>(current);
            p.add(name);
            return p;
        }

        public BooleanValue define(String name, boolean def) {
            return add(new BooleanValue(path(name), comment, def));
        }

        public IntValue defineInRange(String name, int def, int min, int max) {
            return add(new IntValue(path(name), comment, def, min, max));
        }

        public DoubleValue defineInRange(String name, double def, double min, double max) {
            return add(new DoubleValue(path(name), comment, def, min, max));
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String name, E def) {
            return add(new EnumValue<>(path(name), comment, def));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name, List<? extends T> def,
                Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
            // The new-element supplier is ignored in this stub; NeoForge's config screen uses it
            // when adding an entry to the list.
            return add(new ListValue<>(path(name), comment, def, elementValidator));
        }

        public ModConfigSpec build() {
            ModConfigSpec spec = new ModConfigSpec(List.copyOf(values), sectionComments);
            for (ConfigValue<?> v : values) v.spec = spec;
            return spec;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        final List<String> path;
        final String comment;
        private final T defaultValue;
        private final Function<String, T> parser;
        private final Predicate<T> validator;
        ModConfigSpec spec;
        private T value;

        ConfigValue(List<String> path, String comment, T defaultValue, Function<String, T> parser, Predicate<T> validator) {
            this.path = path;
            this.comment = comment;
            this.defaultValue = defaultValue;
            this.parser = parser;
            this.validator = validator;
            this.value = defaultValue;
        }

        public List<String> getPath() { return path; }

        @Override
        public T get() {
            if (!spec.loaded) throw new IllegalStateException("Cannot get config value before config is loaded: " + String.join(".", path));
            return value;
        }

        public T getDefault() { return defaultValue; }

        public void set(T value) { this.value = value; }

        public void save() { spec.save(); }

        void reset() { value = defaultValue; }

        void read(String text) {
            try {
                T v = parser.apply(text);
                if (v != null && validator.test(v)) value = v;
            } catch (RuntimeException ignored) {
                // an unreadable entry keeps its default, and the file is rewritten with it
            }
        }

        String write() { return String.valueOf(value); }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, String comment, boolean def) {
            super(path, comment, def, t -> t.equals("true") ? Boolean.TRUE : t.equals("false") ? Boolean.FALSE : null, v -> true);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, String comment, int def, int min, int max) {
            super(path, comment, def, Integer::valueOf, v -> v >= min && v <= max);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, String comment, double def, double min, double max) {
            super(path, comment, def, Double::valueOf, v -> v >= min && v <= max);
        }
    }

    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        EnumValue(List<String> path, String comment, E def) {
            super(path, comment, def, t -> Enum.valueOf(def.getDeclaringClass(), unquote(t)), v -> true);
        }

        @Override
        String write() { return "\"" + super.write() + "\""; }
    }

    static class ListValue<T> extends ConfigValue<List<? extends T>> {
        @SuppressWarnings("unchecked")
        ListValue(List<String> path, String comment, List<? extends T> def, Predicate<Object> elementValidator) {
            super(path, comment, def, t -> {
                String body = t.substring(t.indexOf('[') + 1, t.lastIndexOf(']')).trim();
                List<T> list = new ArrayList<>();
                if (!body.isEmpty()) for (String e : body.split(",")) list.add((T) unquote(e.trim()));
                return list;
            }, v -> v.stream().allMatch(elementValidator));
        }

        @Override
        String write() {
            List<String> parts = new ArrayList<>();
            for (Object o : get()) parts.add("\"" + o + "\"");
            return "[" + String.join(", ", parts) + "]";
        }
    }

    static String unquote(String s) {
        return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }
}
