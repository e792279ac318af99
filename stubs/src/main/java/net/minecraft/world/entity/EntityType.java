// Stand-in for Minecraft's EntityType: a registered kind of entity with its factory, size and flags; vanilla types as minecraft:<name>.
package net.minecraft.world.entity;

import javax.annotation.Nullable;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.Fox;
import net.minecraft.world.entity.animal.Ocelot;
import net.minecraft.world.entity.animal.Parrot;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.animal.horse.Llama;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.decoration.Painting;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.MinecartChest;
import net.minecraft.world.entity.vehicle.MinecartFurnace;
import net.minecraft.world.entity.vehicle.MinecartHopper;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;

public class EntityType<T extends Entity> implements EntityTypeTest<Entity, T> {
    /**
     * Every type here except player keeps the builder's default tracking range and update
     * interval, unlike Minecraft, which sets them per type, for example an update interval of 20
     * for items and experience orbs.
     */
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand", Builder.of(ArmorStand::new, MobCategory.MISC).sized(0.5F, 1.975F).eyeHeight(1.7775F));
    public static final EntityType<Cat> CAT = register("cat", Builder.of(Cat::new, MobCategory.CREATURE).sized(0.6F, 0.7F));
    public static final EntityType<MinecartChest> CHEST_MINECART = register("chest_minecart", Builder.of(MinecartChest::new, MobCategory.MISC).sized(0.98F, 0.7F));
    public static final EntityType<Creeper> CREEPER = register("creeper", Builder.of(Creeper::new, MobCategory.MONSTER).sized(0.6F, 1.7F));
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = register("experience_orb", Builder.<ExperienceOrb>of(ExperienceOrb::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<Fox> FOX = register("fox", Builder.of(Fox::new, MobCategory.CREATURE).sized(0.6F, 0.7F));
    public static final EntityType<MinecartFurnace> FURNACE_MINECART = register("furnace_minecart", Builder.of(MinecartFurnace::new, MobCategory.MISC).sized(0.98F, 0.7F));
    public static final EntityType<MinecartHopper> HOPPER_MINECART = register("hopper_minecart", Builder.of(MinecartHopper::new, MobCategory.MISC).sized(0.98F, 0.7F));
    public static final EntityType<Husk> HUSK = register("husk", Builder.of(Husk::new, MobCategory.MONSTER).sized(0.6F, 1.95F).eyeHeight(1.74F));
    public static final EntityType<ItemEntity> ITEM = register("item", Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<ItemFrame> ITEM_FRAME = register("item_frame", Builder.of(ItemFrame::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<Llama> LLAMA = register("llama", Builder.of(Llama::new, MobCategory.CREATURE).sized(0.9F, 1.87F));
    public static final EntityType<Marker> MARKER = register("marker", Builder.of(Marker::new, MobCategory.MISC).sized(0.0F, 0.0F));
    public static final EntityType<Ocelot> OCELOT = register("ocelot", Builder.of(Ocelot::new, MobCategory.CREATURE).sized(0.6F, 0.7F));
    public static final EntityType<Painting> PAINTING = register("painting", Builder.<Painting>of(Painting::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<Parrot> PARROT = register("parrot", Builder.of(Parrot::new, MobCategory.CREATURE).sized(0.5F, 0.9F));
    public static final EntityType<Pig> PIG = register("pig", Builder.of(Pig::new, MobCategory.CREATURE).sized(0.9F, 0.9F));
    public static final EntityType<Wolf> WOLF = register("wolf", Builder.of(Wolf::new, MobCategory.CREATURE).sized(0.6F, 0.85F));
    public static final EntityType<Zombie> ZOMBIE = register("zombie", Builder.<Zombie>of(Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F).eyeHeight(1.74F));
    /**
     * Minecraft also gives the player an update interval of 2, while here it keeps the builder
     * default of 3.
     */
    public static final EntityType<Player> PLAYER = register("player", Builder.<Player>createNothing(MobCategory.MISC).noSave().noSummon().sized(0.6F, 1.8F).eyeHeight(1.62F).clientTrackingRange(32));

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean serialize, summon, fireImmune;
    private final int clientTrackingRange, updateInterval;

    private EntityType(Builder<T> b) {
        factory = b.factory;
        category = b.category;
        dimensions = b.dimensions;
        serialize = b.serialize;
        summon = b.summon;
        fireImmune = b.fireImmune;
        clientTrackingRange = b.clientTrackingRange;
        updateInterval = b.updateInterval;
    }

    private static <T extends Entity> EntityType<T> register(String name, Builder<T> builder) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(name), builder.build(name));
    }

    public static ResourceLocation getKey(EntityType<?> type) { return BuiltInRegistries.ENTITY_TYPE.getKey(type); }

    /** A new entity of this type in the level (not yet added to it), or null for types that cannot be made. */
    @Nullable
    public T create(Level level) { return factory.create(this, level); }

    public MobCategory getCategory() { return category; }
    public EntityDimensions getDimensions() { return dimensions; }
    public float getWidth() { return dimensions.width(); }
    public float getHeight() { return dimensions.height(); }
    public boolean canSerialize() { return serialize; }
    public boolean canSummon() { return summon; }
    public boolean fireImmune() { return fireImmune; }
    public int clientTrackingRange() { return clientTrackingRange; }
    public int updateInterval() { return updateInterval; }
    @SuppressWarnings("unchecked")
    @Nullable @Override public T tryCast(Entity entity) { return entity.getType() == this ? (T) entity : null; }
    @Override public Class<? extends Entity> getBaseClass() { return Entity.class; }
    public boolean is(TagKey<EntityType<?>> tag) { return BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(this).is(tag); }

    public String getDescriptionId() {
        ResourceLocation id = getKey(this);
        return "entity." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }
    public Component getDescription() { return Component.translatable(getDescriptionId()); }

    @Override
    public String toString() { return getDescriptionId(); }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        @Nullable T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
        private boolean serialize = true, summon = true, fireImmune;
        private int clientTrackingRange = 5, updateInterval = 3;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }
        public static <T extends Entity> Builder<T> createNothing(MobCategory category) { return new Builder<>((type, level) -> null, category); }

        public Builder<T> sized(float width, float height) { dimensions = EntityDimensions.scalable(width, height); return this; }
        public Builder<T> eyeHeight(float eyeHeight) { dimensions = dimensions.withEyeHeight(eyeHeight); return this; }
        public Builder<T> noSave() { serialize = false; return this; }
        public Builder<T> noSummon() { summon = false; return this; }
        public Builder<T> fireImmune() { fireImmune = true; return this; }
        public Builder<T> clientTrackingRange(int range) { clientTrackingRange = range; return this; }
        public Builder<T> updateInterval(int interval) { updateInterval = interval; return this; }
        /**
         * Ignores the id, unlike Minecraft, whose build uses it to look up the data-fixer type of
         * saved entities.
         */
        public EntityType<T> build(@Nullable String id) { return new EntityType<>(this); }
    }
}
