// Stand-in for GeckoLib's AnimationController: picks the animation playing, from its handler or a trigger.
package software.bernie.geckolib.animation;

import java.util.HashMap;
import java.util.Map;
import software.bernie.geckolib.animatable.GeoAnimatable;

/**
 * Keeps only which RawAnimation is current: transitionTicks is stored but never read and no
 * keyframes advance, whereas GeckoLib blends over those ticks and plays the clips.
 */
public class AnimationController<T extends GeoAnimatable> {
    private final T animatable;
    private final String name;
    private final int transitionTicks;
    private final AnimationStateHandler<T> handler;
    private final Map<String, RawAnimation> triggerable = new HashMap<>();
    private RawAnimation triggeredAnimation;
    private RawAnimation currentAnimation;
    private float speed = 1.0F;

    public AnimationController(T animatable, String name, int transitionTicks, AnimationStateHandler<T> handler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionTicks = transitionTicks;
        this.handler = handler;
    }

    public AnimationController<T> triggerableAnim(String name, RawAnimation animation) {
        triggerable.put(name, animation);
        return this;
    }

    public String getName() { return name; }

    public boolean tryTriggerAnimation(String animName) {
        RawAnimation anim = triggerable.get(animName);
        if (anim == null) return false;
        triggeredAnimation = anim;
        currentAnimation = anim;
        return true;
    }

    public void stopTriggeredAnimation(String animName) {
        if (triggeredAnimation != null && (animName == null || triggerable.get(animName) == triggeredAnimation)) {
            triggeredAnimation = null;
            currentAnimation = null;
        }
    }

    public RawAnimation getTriggeredAnimation() { return triggeredAnimation; }

    public boolean isPlayingTriggeredAnimation() { return triggeredAnimation != null; }

    public RawAnimation getCurrentRawAnimation() { return currentAnimation; }

    public void setAnimation(RawAnimation animation) { currentAnimation = animation; }

    public void setAnimationSpeed(double speed) { this.speed = (float) speed; }

    public float getAnimationSpeed() { return speed; }

    /** One frame: a triggered animation holds the controller; otherwise the handler picks. */
    public void process(AnimationState<T> state) {
        // A triggered animation holds the controller here until stopTriggeredAnimation; in
        // GeckoLib it also lets go once its clip finishes.
        if (triggeredAnimation != null) return;
        state.withController(this);
        if (handler.handle(state) == PlayState.STOP) currentAnimation = null;
    }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }
}
