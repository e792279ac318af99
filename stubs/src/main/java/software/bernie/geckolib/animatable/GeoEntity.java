// Stand-in for GeckoLib's GeoEntity: an animated entity. Triggers act on the entity's own manager directly
// (server and client share the entity object in this single process, so no sync packet is needed).
package software.bernie.geckolib.animatable;

import net.minecraft.world.entity.Entity;
import software.bernie.geckolib.animation.AnimatableManager;

public interface GeoEntity extends GeoAnimatable {
    default void triggerAnim(String controllerName, String animName) {
        AnimatableManager<GeoEntity> manager = getAnimatableInstanceCache().getManagerForId(((Entity) this).getId());
        manager.tryTriggerAnimation(controllerName, animName);
    }

    default void stopTriggeredAnim(String controllerName, String animName) {
        AnimatableManager<GeoEntity> manager = getAnimatableInstanceCache().getManagerForId(((Entity) this).getId());
        manager.stopTriggeredAnimation(controllerName, animName);
    }
}
