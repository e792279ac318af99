// Stand-in (skeleton, to be filled): software.bernie.geckolib.model.GeoModel.
package software.bernie.geckolib.model;

public class GeoModel<T> {
}
