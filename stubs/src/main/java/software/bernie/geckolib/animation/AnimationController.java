// Stand-in (skeleton, to be filled): software.bernie.geckolib.animation.AnimationController.
package software.bernie.geckolib.animation;

public class AnimationController<T> {
}
