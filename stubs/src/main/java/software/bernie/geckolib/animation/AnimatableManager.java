// Stand-in (skeleton, to be filled): software.bernie.geckolib.animation.AnimatableManager.
package software.bernie.geckolib.animation;

public class AnimatableManager<T> {
    public static class ControllerRegistrar {}
}
