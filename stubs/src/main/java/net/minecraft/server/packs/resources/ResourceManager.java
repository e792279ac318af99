// Stand-in for Minecraft's ResourceManager (client resources): files under assets/ on the classpath.
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public class ResourceManager {
    public Optional<Resource> getResource(ResourceLocation location) {
        URL url = ResourceManager.class.getResource("/assets/" + location.getNamespace() + "/" + location.getPath());
        return url == null ? Optional.empty() : Optional.of(new Resource(url));
    }
}
