// Stand-in for GeckoLib's GeoRenderLayer: an extra pass of a Geo renderer (a shell: nothing is drawn).
package software.bernie.geckolib.renderer.layer;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoRenderer;

public abstract class GeoRenderLayer<T extends GeoAnimatable> {
    protected final GeoRenderer<T> renderer;

    public GeoRenderLayer(GeoRenderer<T> renderer) { this.renderer = renderer; }

    public GeoRenderer<T> getRenderer() { return renderer; }
}
