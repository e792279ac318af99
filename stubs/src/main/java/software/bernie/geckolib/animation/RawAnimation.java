// Stand-in for GeckoLib's RawAnimation: a queue of named clips with how each plays.
package software.bernie.geckolib.animation;

import java.util.ArrayList;
import java.util.List;

public final class RawAnimation {
    /**
     * An enum here; GeckoLib's loop types are an interface on Animation, which also has DEFAULT.
     */
    public enum LoopType { PLAY_ONCE, HOLD_ON_LAST_FRAME, LOOP }

    public record Stage(String animationName, LoopType loopType) {}

    private final List<Stage> stages = new ArrayList<>();

    private RawAnimation() {}

    public static RawAnimation begin() { return new RawAnimation(); }

    public RawAnimation thenPlay(String name) { return then(name, LoopType.PLAY_ONCE); }
    public RawAnimation thenLoop(String name) { return then(name, LoopType.LOOP); }
    public RawAnimation thenPlayAndHold(String name) { return then(name, LoopType.HOLD_ON_LAST_FRAME); }

    public RawAnimation then(String name, LoopType loopType) {
        stages.add(new Stage(name, loopType));
        return this;
    }

    public List<Stage> getAnimationStages() { return stages; }

    @Override
    public String toString() { return stages.toString(); }
}
