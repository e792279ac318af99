// Stand-in for GeckoLib's GeoModel: where an animatable's model, texture and animations live; bakes the
// bones of its .geo.json (read from the classpath) so code can pose them.
package software.bernie.geckolib.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.animation.AnimationProcessor;
import software.bernie.geckolib.renderer.GeoRenderer;

public abstract class GeoModel<T extends GeoAnimatable> {
    private static final Map<ResourceLocation, List<String>> BONE_NAMES = new HashMap<>();
    private final AnimationProcessor<T> processor = new AnimationProcessor<>();
    private BakedGeoModel currentModel;

    public abstract ResourceLocation getModelResource(T animatable);
    public abstract ResourceLocation getTextureResource(T animatable);
    public abstract ResourceLocation getAnimationResource(T animatable);

    public ResourceLocation getModelResource(T animatable, GeoRenderer<T> renderer) { return getModelResource(animatable); }
    public ResourceLocation getTextureResource(T animatable, GeoRenderer<T> renderer) { return getTextureResource(animatable); }

    public BakedGeoModel getBakedModel(ResourceLocation location) {
        List<GeoBone> bones = new ArrayList<>();
        for (String n : BONE_NAMES.computeIfAbsent(location, GeoModel::readBones)) bones.add(new GeoBone(n));
        currentModel = new BakedGeoModel(bones);
        processor.setActiveModel(currentModel);
        return currentModel;
    }

    private static List<String> readBones(ResourceLocation location) {
        List<String> names = new ArrayList<>();
        String path = "/assets/" + location.getNamespace() + "/" + location.getPath();
        try (InputStream in = GeoModel.class.getResourceAsStream(path)) {
            // A missing model gives no bones here, whereas GeckoLib throws when it cannot find the
            // model.
            if (in == null) return names;
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement geo : root.getAsJsonArray("minecraft:geometry")) {
                JsonObject g = geo.getAsJsonObject();
                // Every bone becomes top-level, whatever its parent; GeckoLib nests child bones
                // under their parents.
                if (g.has("bones")) for (JsonElement b : g.getAsJsonArray("bones")) names.add(b.getAsJsonObject().get("name").getAsString());
            }
        } catch (Exception e) {
            // an unreadable model has no bones
        }
        return names;
    }

    public AnimationProcessor<T> getAnimationProcessor() { return processor; }

    public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> animationState) {}
}
