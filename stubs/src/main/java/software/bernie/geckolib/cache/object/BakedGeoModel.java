// Stand-in for GeckoLib's BakedGeoModel: the bones of a loaded .geo.json model.
package software.bernie.geckolib.cache.object;

import java.util.List;
import java.util.Optional;

public record BakedGeoModel(List<GeoBone> topLevelBones) {
    public Optional<GeoBone> getBone(String name) {
        for (GeoBone b : topLevelBones) if (b.getName().equals(name)) return Optional.of(b);
        return Optional.empty();
    }
}
