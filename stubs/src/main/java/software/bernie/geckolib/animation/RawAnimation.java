// Stand-in (skeleton, to be filled): software.bernie.geckolib.animation.RawAnimation.
package software.bernie.geckolib.animation;

public class RawAnimation {
}
