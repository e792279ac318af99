// Stand-in (skeleton, to be filled): software.bernie.geckolib.animation.AnimationState.
package software.bernie.geckolib.animation;

public class AnimationState<T> {
}
