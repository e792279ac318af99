// Stand-in for NeoForge's NeoForgeRegistries: NeoForge's own registries (attachment types), listed in BuiltInRegistries.REGISTRY.
package net.neoforged.neoforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.attachment.AttachmentType;

public class NeoForgeRegistries {
    private static final ResourceKey<Registry<AttachmentType<?>>> ATTACHMENT_TYPES_KEY =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("neoforge", "attachment_types"));
    public static final Registry<AttachmentType<?>> ATTACHMENT_TYPES =
            Registry.register(BuiltInRegistries.REGISTRY, ATTACHMENT_TYPES_KEY.location(), new Registry<>(ATTACHMENT_TYPES_KEY));

    /** Reading a key creates the registries too, so they are in BuiltInRegistries.REGISTRY before RegisterEvent fires. */
    public static final class Keys {
        public static final ResourceKey<Registry<AttachmentType<?>>> ATTACHMENT_TYPES = ATTACHMENT_TYPES_KEY;
    }
}
