// Stand-in for NeoForge's ModFileScanData: the classes found in one mod file (a classes folder or a jar).
package net.neoforged.neoforgespi.language;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Stream;
import org.objectweb.asm.Type;

public class ModFileScanData {
    private final Set<ClassData> classes = new LinkedHashSet<>();

    public Set<ClassData> getClasses() { return classes; }

    /** Scans a classes folder or a jar for every .class file whose name starts with the given package prefix ("" for all). */
    public static ModFileScanData scan(Path root, String packagePrefix) {
        ModFileScanData data = new ModFileScanData();
        String prefix = packagePrefix.replace('.', '/');
        try {
            if (Files.isDirectory(root)) {
                collect(data, root, prefix);
            } else {
                try (FileSystem fs = FileSystems.newFileSystem(root)) {
                    collect(data, fs.getPath("/"), prefix);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return data;
    }

    private static void collect(ModFileScanData data, Path root, String prefix) throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            files.map(p -> root.relativize(p).toString().replace('\\', '/'))
                    .filter(n -> n.endsWith(".class") && n.startsWith(prefix) && !n.endsWith("module-info.class"))
                    .sorted()
                    .forEach(n -> data.classes.add(new ClassData(Type.getObjectType(n.substring(0, n.length() - 6)))));
        }
    }

    public record ClassData(Type clazz) {
    }
}
