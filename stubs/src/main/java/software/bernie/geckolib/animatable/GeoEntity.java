// Stand-in for GeckoLib's GeoEntity: an animated entity. Triggers act on the entity's own manager; a trigger on
// a server entity also reaches the local client's copy of it, as GeckoLib's sync packet to tracking clients does.
package software.bernie.geckolib.animatable;

import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import software.bernie.geckolib.animation.AnimatableManager;

public interface GeoEntity extends GeoAnimatable {
    default void triggerAnim(String controllerName, String animName) {
        manager(this).tryTriggerAnimation(controllerName, animName);
        if (clientCopy((Entity) this) instanceof GeoEntity copy) manager(copy).tryTriggerAnimation(controllerName, animName);
    }

    default void stopTriggeredAnim(String controllerName, String animName) {
        manager(this).stopTriggeredAnimation(controllerName, animName);
        if (clientCopy((Entity) this) instanceof GeoEntity copy) manager(copy).stopTriggeredAnimation(controllerName, animName);
    }

    private static AnimatableManager<GeoEntity> manager(GeoEntity entity) {
        return entity.getAnimatableInstanceCache().getManagerForId(((Entity) entity).getId());
    }

    /** The local client's copy of a server entity, if it tracks one. */
    @Nullable
    private static Entity clientCopy(Entity entity) {
        Minecraft mc = Minecraft.getInstance();
        if (entity.level().isClientSide() || mc == null || mc.level == null) return null;
        Entity copy = mc.level.getEntity(entity.getId());
        return copy == entity ? null : copy;
    }
}
