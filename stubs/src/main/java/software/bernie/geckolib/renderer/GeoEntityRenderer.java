// Stand-in (skeleton, to be filled): software.bernie.geckolib.renderer.GeoEntityRenderer.
package software.bernie.geckolib.renderer;

public class GeoEntityRenderer<T> {
}
