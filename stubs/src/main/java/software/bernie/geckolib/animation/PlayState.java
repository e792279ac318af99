// Stand-in (skeleton, to be filled): software.bernie.geckolib.animation.PlayState.
package software.bernie.geckolib.animation;

public class PlayState {
}
