// Stand-in for GeckoLib's AnimationProcessor: the bones of the model last baked, by name.
package software.bernie.geckolib.animation;

import java.util.LinkedHashMap;
import java.util.Map;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

public class AnimationProcessor<T> {
    private final Map<String, GeoBone> bones = new LinkedHashMap<>();

    public void setActiveModel(BakedGeoModel model) {
        bones.clear();
        for (GeoBone b : model.topLevelBones()) bones.put(b.getName(), b);
    }

    public GeoBone getBone(String name) { return bones.get(name); }
}
