// Stand-in for Minecraft's ResourceLocation: a namespaced id "namespace:path".
package net.minecraft.resources;

import java.util.function.UnaryOperator;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.ResourceLocationException;

public final class ResourceLocation implements Comparable<ResourceLocation> {
    public static final Codec<ResourceLocation> CODEC = Codec.STRING.comapFlatMap(s -> {
        ResourceLocation r = tryParse(s);
        // The error gives only the input here; Minecraft's also appends the parse exception's
        // message.
        return r != null ? DataResult.success(r) : DataResult.error(() -> "Not a valid resource location: " + s);
    }, ResourceLocation::toString);
    private final String namespace, path;

    private ResourceLocation(String namespace, String path) {
        // One message covers both parts here; Minecraft reports a bad namespace and a bad path
        // with separate messages.
        if (!validNamespace(namespace) || !validPath(path))
            throw new ResourceLocationException("Non [a-z0-9_.-] character in namespaced location: " + namespace + ":" + path);
        this.namespace = namespace; this.path = path;
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) { return new ResourceLocation(namespace, path); }
    public static ResourceLocation withDefaultNamespace(String path) { return new ResourceLocation("minecraft", path); }

    public static ResourceLocation parse(String s) {
        int i = s.indexOf(':');
        return i < 0 ? withDefaultNamespace(s) : new ResourceLocation(i == 0 ? "minecraft" : s.substring(0, i), s.substring(i + 1));
    }

    public static ResourceLocation tryParse(String s) {
        try {
            return parse(s);
        } catch (ResourceLocationException e) {
            return null;
        }
    }

    private static boolean validNamespace(String s) { return s.chars().allMatch(c -> c == '_' || c == '-' || c == '.' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9'); }
    private static boolean validPath(String s) { return s.chars().allMatch(c -> c == '_' || c == '-' || c == '.' || c == '/' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9'); }

    public String getNamespace() { return namespace; }
    public String getPath() { return path; }
    public ResourceLocation withPath(String p) { return new ResourceLocation(namespace, p); }
    public ResourceLocation withPath(UnaryOperator<String> op) { return withPath(op.apply(path)); }

    @Override public boolean equals(Object o) { return o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path); }
    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
    @Override public String toString() { return namespace + ":" + path; }
    @Override public int compareTo(ResourceLocation o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }
}
