// Stand-in for Minecraft's LevelStorageSource: the saves folder and access to one world folder in it.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

public class LevelStorageSource {
    private final Path baseDir;

    public LevelStorageSource(Path baseDir) { this.baseDir = baseDir; }

    public Path getLevelPath(String levelId) { return baseDir.resolve(levelId); }

    public boolean levelExists(String levelId) { return Files.isDirectory(getLevelPath(levelId)); }

    public LevelStorageAccess createAccess(String levelId) throws IOException {
        Files.createDirectories(getLevelPath(levelId));
        return new LevelStorageAccess(levelId);
    }

    public class LevelStorageAccess implements AutoCloseable {
        private final String levelId;

        LevelStorageAccess(String levelId) { this.levelId = levelId; }

        public String getLevelId() { return levelId; }

        public Path getLevelPath(LevelResource resource) { return LevelStorageSource.this.getLevelPath(levelId).resolve(resource.getId()).normalize(); }

        /** Deletes the whole world folder. */
        public void deleteLevel() throws IOException {
            Path dir = LevelStorageSource.this.getLevelPath(levelId);
            if (!Files.exists(dir)) return;
            try (Stream<Path> walk = Files.walk(dir)) {
                for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
            }
        }

        /**
         * Does nothing, unlike Minecraft's access, which releases the world folder's session lock
         * on close.
         */
        @Override
        public void close() {}
    }
}
