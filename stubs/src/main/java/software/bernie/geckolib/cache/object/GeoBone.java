// Stand-in (skeleton, to be filled): software.bernie.geckolib.cache.object.GeoBone.
package software.bernie.geckolib.cache.object;

public class GeoBone {
}
