// Stand-in for Minecraft's DamageSource: a damage type with the entities that caused it, and the death line it gives.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class DamageSource {
    private final Holder<DamageType> type;
    @Nullable private final Entity causingEntity, directEntity;

    public DamageSource(Holder<DamageType> type, @Nullable Entity directEntity, @Nullable Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public DamageSource(Holder<DamageType> type, @Nullable Entity entity) { this(type, entity, entity); }
    public DamageSource(Holder<DamageType> type) { this(type, null, null); }

    public Holder<DamageType> typeHolder() { return type; }
    public DamageType type() { return type.value(); }
    public String getMsgId() { return type.value().msgId(); }
    @Nullable public Entity getEntity() { return causingEntity; }
    public boolean is(TagKey<DamageType> tag) { return type.is(tag); }
    public boolean is(ResourceKey<DamageType> key) { return type.is(key); }
    /** The death line: "death.attack.<msgId>" with the victim's name. */
    public Component getLocalizedDeathMessage(LivingEntity killed) { return Component.translatable("death.attack." + getMsgId(), killed.getDisplayName()); }

    @Override
    public String toString() { return "DamageSource (" + getMsgId() + ")"; }
}
