// Stand-in for Minecraft's SoundEvents: the vanilla sounds the mod uses, registered under minecraft:.
package net.minecraft.sounds;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class SoundEvents {
    public static final SoundEvent BARREL_CLOSE = register("block.barrel.close");
    public static final SoundEvent BARREL_OPEN = register("block.barrel.open");
    public static final SoundEvent BOOK_PAGE_TURN = register("item.book.page_turn");
    public static final SoundEvent CAT_HISS = register("entity.cat.hiss");
    public static final SoundEvent CHEST_CLOSE = register("block.chest.close");
    public static final SoundEvent CHEST_OPEN = register("block.chest.open");
    public static final SoundEvent FOX_AGGRO = register("entity.fox.aggro");
    public static final SoundEvent IRON_DOOR_CLOSE = register("block.iron_door.close");
    public static final SoundEvent IRON_DOOR_OPEN = register("block.iron_door.open");
    public static final SoundEvent HORSE_ANGRY = register("entity.horse.angry");
    public static final SoundEvent LLAMA_ANGRY = register("entity.llama.angry");
    public static final SoundEvent PARROT_AMBIENT = register("entity.parrot.ambient");
    public static final SoundEvent WOLF_GROWL = register("entity.wolf.growl");
    public static final SoundEvent WOOD_BREAK = register("block.wood.break");
    public static final SoundEvent WOODEN_DOOR_CLOSE = register("block.wooden_door.close");
    public static final SoundEvent WOODEN_DOOR_OPEN = register("block.wooden_door.open");
    public static final SoundEvent WOOL_FALL = register("block.wool.fall");
    public static final SoundEvent WOOL_HIT = register("block.wool.hit");
    public static final SoundEvent WOOL_STEP = register("block.wool.step");

    private static SoundEvent register(String name) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        // An id that is already registered is reused instead of registered again; the game's
        // SoundEvents registers each sound once, with no such check.
        return BuiltInRegistries.SOUND_EVENT.getOptional(id).orElseGet(() -> Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id)));
    }
}
