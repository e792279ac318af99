// Stand-in host: the mod-bus events NeoForge fires while loading, in its order, and the loading of the mod's configs.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

final class Lifecycle {
    private Lifecycle() {}

    /** Registries first in the order their entries depend on, then the rest as they were created. */
    private static final List<ResourceKey<?>> REGISTRY_ORDER = List.of(Registries.DATA_COMPONENT_TYPE, Registries.SOUND_EVENT,
            Registries.BLOCK, Registries.ITEM, Registries.BLOCK_ENTITY_TYPE, Registries.ENTITY_TYPE, Registries.MOB_EFFECT,
            NeoForgeRegistries.Keys.ATTACHMENT_TYPES, Registries.CREATIVE_MODE_TAB);

    static void modEvents(ModLoader l, Minecraft client) {
        IEventBus bus = l.modBus;
        Bootstrap.bootStrap();
        List<Registry<?>> registries = new ArrayList<>();
        BuiltInRegistries.REGISTRY.forEach(registries::add);
        registries.sort(Comparator.comparingInt(r -> {
            int i = REGISTRY_ORDER.indexOf(r.key());
            return i < 0 ? REGISTRY_ORDER.size() : i;
        }));
        for (Registry<?> r : registries) bus.post(new RegisterEvent(r.key(), r));
        // The client makes its block colours once the registries are filled, before the setup events.
        if (client != null) bus.post(new RegisterColorHandlersEvent.Block(client.getBlockColors().colors));
        Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributes = new LinkedHashMap<>();
        bus.post(new EntityAttributeCreationEvent(attributes));
        attributes.forEach(DefaultAttributes::put);
        bus.post(new RegisterPayloadHandlersEvent());
        bus.post(new RegisterCapabilitiesEvent());
        bus.post(new FMLCommonSetupEvent());
        loadConfigs(l, ModConfig.Type.COMMON, null);
        if (client != null) {
            bus.post(new FMLClientSetupEvent());
            // Key mappings registered into this fresh list are dropped afterwards, whereas
            // NeoForge adds them to the game's key options.
            bus.post(new RegisterKeyMappingsEvent(new ArrayList<>()));
            LinkedHashMap<ResourceLocation, LayeredDraw.Layer> layers = new LinkedHashMap<>();
            bus.post(new RegisterGuiLayersEvent(layers));
            layers.forEach(client.gui.layers::add);
            bus.post(new EntityRenderersEvent.RegisterRenderers(client.getEntityRenderDispatcher().providers));
            bus.post(new RegisterDimensionSpecialEffectsEvent(DimensionSpecialEffects.EFFECTS));
            loadConfigs(l, ModConfig.Type.CLIENT, null);
        }
    }

    /** SERVER configs load per world, when its server starts (from the world's serverconfig folder). */
    static void loadServerConfigs(ModLoader l, MinecraftServer server) {
        loadConfigs(l, ModConfig.Type.SERVER, server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT).resolve("serverconfig"));
    }

    private static void loadConfigs(ModLoader l, ModConfig.Type type, java.nio.file.Path dir) {
        java.nio.file.Path folder = dir != null ? dir : net.neoforged.fml.loading.FMLPaths.CONFIGDIR.get();
        for (ModContainer c : l.containers.values())
            for (ModConfig config : c.getConfigs())
                if (config.getType() == type) config.load(folder);
    }
}
