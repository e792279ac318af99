// Stand-in for GeckoLib's GeoRenderer: a renderer that has a GeoModel.
package software.bernie.geckolib.renderer;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;

public interface GeoRenderer<T extends GeoAnimatable> {
    GeoModel<T> getGeoModel();
}
