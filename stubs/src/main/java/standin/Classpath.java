// Stand-in host: lists the classes and resources on the classpath (directories and jars), as a mod loader scans mods.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

final class Classpath {
    /** Packages of the stand-in and the libraries: never the mod's own classes. */
    private static final List<String> NOT_MOD = List.of("standin/", "net/minecraft/", "net/neoforged/", "com/mojang/",
            "software/bernie/", "io/netty/", "it/unimi/", "com/google/", "org/", "javax/", "net/jodah/", "META-INF/");

    private Classpath() {}

    /** Every classpath entry, following the Class-Path of manifest-only jars (as Surefire uses). */
    static List<Path> entries() {
        Set<Path> out = new LinkedHashSet<>();
        for (String s : System.getProperty("java.class.path").split(File.pathSeparator))
            if (!s.isEmpty()) add(Path.of(s).toAbsolutePath().normalize(), out);
        return new ArrayList<>(out);
    }

    private static void add(Path p, Set<Path> out) {
        if (!Files.exists(p) || !out.add(p) || Files.isDirectory(p)) return;
        try (JarFile jar = new JarFile(p.toFile())) {
            String cp = jar.getManifest() == null ? null : jar.getManifest().getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
            if (cp == null) return;
            for (String u : cp.trim().split("\\s+")) {
                if (u.isEmpty()) continue;
                URI uri = p.getParent().toUri().resolve(u);
                add(Path.of(uri).toAbsolutePath().normalize(), out);
            }
        } catch (IOException | IllegalArgumentException e) {
            // not a jar: nothing more to follow
        }
    }

    /** The roots that hold the mod: those with META-INF/neoforge.mods.toml, else every classpath directory. */
    static List<Path> modRoots() {
        List<Path> roots = new ArrayList<>();
        try {
            Enumeration<URL> urls = Classpath.class.getClassLoader().getResources("META-INF/neoforge.mods.toml");
            while (urls.hasMoreElements()) {
                String u = urls.nextElement().toString();
                if (u.startsWith("jar:file:")) roots.add(Path.of(URI.create(u.substring(4, u.indexOf("!/")))));
                else if (u.startsWith("file:")) roots.add(Path.of(URI.create(u)).getParent().getParent());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (roots.isEmpty()) for (Path p : entries()) if (Files.isDirectory(p)) roots.add(p);
        return roots;
    }

    /** Names of the mod's classes under the given roots whose bytes mention one of the markers. */
    static List<String> classesMentioning(List<Path> roots, String... markers) {
        List<String> names = new ArrayList<>();
        for (Path root : roots) {
            scan(root, n -> n.endsWith(".class") && NOT_MOD.stream().noneMatch(n::startsWith) && !n.endsWith("-info.class"),
                    (name, bytes) -> {
                        String text = new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1);
                        for (String m : markers) {
                            if (text.contains(m)) {
                                names.add(name.substring(0, name.length() - 6).replace('/', '.'));
                                return;
                            }
                        }
                    });
        }
        return names;
    }

    /** Every resource of the mod (under its roots, as found by the class loader) whose path matches, with its bytes (first root wins). */
    static Map<String, byte[]> resources(Predicate<String> pathFilter) {
        Map<String, byte[]> out = new LinkedHashMap<>();
        for (Path root : modRoots()) scan(root, pathFilter, out::putIfAbsent);
        return out;
    }

    private static void scan(Path root, Predicate<String> filter, java.util.function.BiConsumer<String, byte[]> sink) {
        try {
            if (Files.isDirectory(root)) {
                List<Path> files;
                try (Stream<Path> walk = Files.walk(root)) {
                    files = walk.filter(Files::isRegularFile).toList();
                }
                for (Path f : files) {
                    String name = root.relativize(f).toString().replace(File.separatorChar, '/');
                    if (filter.test(name)) sink.accept(name, Files.readAllBytes(f));
                }
            } else if (Files.isRegularFile(root)) {
                try (JarFile jar = new JarFile(root.toFile())) {
                    for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements(); ) {
                        JarEntry e = en.nextElement();
                        if (e.isDirectory() || !filter.test(e.getName())) continue;
                        try (InputStream in = jar.getInputStream(e)) {
                            sink.accept(e.getName(), in.readAllBytes());
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
