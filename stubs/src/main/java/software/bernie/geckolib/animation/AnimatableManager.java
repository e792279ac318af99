// Stand-in for GeckoLib's AnimatableManager: the named controllers of one animatable instance.
package software.bernie.geckolib.animation;

import java.util.LinkedHashMap;
import java.util.Map;
import software.bernie.geckolib.animatable.GeoAnimatable;

public class AnimatableManager<T extends GeoAnimatable> {
    private final Map<String, AnimationController<T>> controllers = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public AnimatableManager(GeoAnimatable animatable) {
        animatable.registerControllers(new ControllerRegistrar(c -> controllers.put(c.getName(), (AnimationController<T>) c)));
    }

    public Map<String, AnimationController<T>> getAnimationControllers() { return controllers; }

    public void tryTriggerAnimation(String controllerName, String animName) {
        if (controllerName == null) {
            for (AnimationController<T> c : controllers.values()) if (c.tryTriggerAnimation(animName)) return;
        } else {
            AnimationController<T> c = controllers.get(controllerName);
            if (c != null) c.tryTriggerAnimation(animName);
        }
    }

    public void stopTriggeredAnimation(String controllerName, String animName) {
        for (AnimationController<T> c : controllers.values())
            if (controllerName == null || c.getName().equals(controllerName)) c.stopTriggeredAnimation(animName);
    }

    /** Runs every controller once (what a rendered frame does). */
    public void process(AnimationState<T> state) {
        for (AnimationController<T> c : controllers.values()) c.process(state);
    }

    public static class ControllerRegistrar {
        private final java.util.function.Consumer<AnimationController<?>> sink;

        ControllerRegistrar(java.util.function.Consumer<AnimationController<?>> sink) { this.sink = sink; }

        public ControllerRegistrar add(AnimationController<?> controller) {
            sink.accept(controller);
            return this;
        }

        public ControllerRegistrar add(AnimationController<?>... controllers) {
            for (AnimationController<?> c : controllers) sink.accept(c);
            return this;
        }
    }
}
