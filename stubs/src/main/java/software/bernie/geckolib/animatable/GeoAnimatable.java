// Stand-in (skeleton, to be filled): software.bernie.geckolib.animatable.GeoAnimatable.
package software.bernie.geckolib.animatable;

public class GeoAnimatable {
}
