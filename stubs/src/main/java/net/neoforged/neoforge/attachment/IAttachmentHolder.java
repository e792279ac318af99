// Stand-in for NeoForge's IAttachmentHolder: data attachments (getData/setData/...) over a map the holder provides; saved by registered name.
package net.neoforged.neoforge.attachment;

import com.mojang.serialization.DynamicOps;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public interface IAttachmentHolder {
    /** The holder's own mutable map of attachments (e.g. a LinkedHashMap field). */
    Map<AttachmentType<?>, Object> attachmentMap();

    @SuppressWarnings("unchecked")
    default <T> T getData(Supplier<AttachmentType<T>> type) {
        AttachmentType<T> t = type.get();
        return (T) attachmentMap().computeIfAbsent(t, k -> t.defaultValue.get());
    }

    default boolean hasData(Supplier<? extends AttachmentType<?>> type) { return attachmentMap().containsKey(type.get()); }

    @SuppressWarnings("unchecked")
    default <T> T getExistingDataOrNull(Supplier<AttachmentType<T>> type) { return (T) attachmentMap().get(type.get()); }

    default <T> Optional<T> getExistingData(Supplier<AttachmentType<T>> type) { return Optional.ofNullable(getExistingDataOrNull(type)); }

    @SuppressWarnings("unchecked")
    default <T> T setData(Supplier<AttachmentType<T>> type, T data) { return (T) attachmentMap().put(type.get(), data); }

    @SuppressWarnings("unchecked")
    default <T> T removeData(Supplier<AttachmentType<T>> type) { return (T) attachmentMap().remove(type.get()); }

    /** The serializable attachments keyed by registered name, or null when there are none (for the holder's save). */
    @SuppressWarnings("unchecked")
    default CompoundTag serializeAttachments(HolderLookup.Provider provider) {
        DynamicOps<Tag> ops = provider.createSerializationContext(NbtOps.INSTANCE);
        CompoundTag out = new CompoundTag();
        for (Map.Entry<AttachmentType<?>, Object> e : attachmentMap().entrySet()) {
            AttachmentType<Object> type = (AttachmentType<Object>) e.getKey();
            if (type.codec == null || !type.shouldSerialize.test(e.getValue())) continue;
            ResourceLocation id = NeoForgeRegistries.ATTACHMENT_TYPES.getKey(type);
            if (id == null) continue;
            type.codec.encodeStart(ops, e.getValue()).result().ifPresent(tag -> out.put(id.toString(), tag));
        }
        return out.isEmpty() ? null : out;
    }

    /** Reads what serializeAttachments wrote (for the holder's load); unknown names are skipped. */
    @SuppressWarnings("unchecked")
    default void deserializeAttachments(HolderLookup.Provider provider, CompoundTag tag) {
        DynamicOps<Tag> ops = provider.createSerializationContext(NbtOps.INSTANCE);
        for (String key : tag.getAllKeys()) {
            AttachmentType<Object> type = (AttachmentType<Object>) NeoForgeRegistries.ATTACHMENT_TYPES.get(ResourceLocation.parse(key));
            if (type == null || type.codec == null) continue;
            type.codec.parse(ops, tag.get(key)).result().ifPresent(v -> attachmentMap().put(type, v));
        }
    }

    /** On respawn: takes over the old player's attachments (after a death only the copyOnDeath ones). */
    default void copyAttachmentsFrom(IAttachmentHolder from, boolean isDeath) {
        for (Map.Entry<AttachmentType<?>, Object> e : from.attachmentMap().entrySet()) {
            if (!isDeath || e.getKey().copyOnDeath) attachmentMap().put(e.getKey(), e.getValue());
        }
    }
}
