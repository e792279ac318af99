// Stand-in for Minecraft's SynchedEntityData: an entity's synced values, with dirty tracking (packDirty: what goes to the client).
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_COUNTERS = new HashMap<>();
    private final SyncedDataHolder entity;
    private final DataItem<?>[] itemsById;
    private boolean isDirty;

    private SynchedEntityData(SyncedDataHolder entity, DataItem<?>[] itemsById) { this.entity = entity; this.itemsById = itemsById; }

    /** Ids continue from the nearest superclass that defined any, as in the game. */
    public static <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> clazz, EntityDataSerializer<T> serializer) {
        int id = 0;
        if (ID_COUNTERS.containsKey(clazz)) {
            id = ID_COUNTERS.get(clazz) + 1;
        } else {
            for (Class<?> c = clazz.getSuperclass(); c != null; c = c.getSuperclass()) {
                if (ID_COUNTERS.containsKey(c)) { id = ID_COUNTERS.get(c) + 1; break; }
            }
        }
        if (id > 254) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
        ID_COUNTERS.put(clazz, id);
        return new EntityDataAccessor<>(id, serializer);
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> getItem(EntityDataAccessor<T> accessor) { return (DataItem<T>) itemsById[accessor.id()]; }

    public <T> T get(EntityDataAccessor<T> accessor) { return getItem(accessor).value; }

    public <T> void set(EntityDataAccessor<T> accessor, T value) { set(accessor, value, false); }

    public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
        DataItem<T> item = getItem(accessor);
        if (force || !Objects.equals(value, item.value)) {
            item.value = value;
            entity.onSyncedDataUpdated(accessor);
            item.dirty = true;
            isDirty = true;
        }
    }

    public boolean isDirty() { return isDirty; }

    /** The values set since the last call (null if none); what the game sends to the clients tracking the entity. */
    public List<DataValue<?>> packDirty() {
        if (!isDirty) return null;
        isDirty = false;
        List<DataValue<?>> out = new ArrayList<>();
        for (DataItem<?> item : itemsById) {
            if (item.dirty) out.add(item.value());
            item.dirty = false;
        }
        return out;
    }

    public List<DataValue<?>> getNonDefaultValues() {
        List<DataValue<?>> out = null;
        for (DataItem<?> item : itemsById) {
            if (!Objects.equals(item.value, item.initialValue)) {
                if (out == null) out = new ArrayList<>();
                out.add(item.value());
            }
        }
        return out;
    }

    public void assignValues(List<DataValue<?>> values) {
        for (DataValue<?> v : values) {
            DataItem<?> item = itemsById[v.id()];
            assign(item, v);
            entity.onSyncedDataUpdated(item.accessor);
        }
        entity.onSyncedDataUpdated(values);
    }

    @SuppressWarnings("unchecked")
    private static <T> void assign(DataItem<T> item, DataValue<?> v) {
        // The message gives only the id here; Minecraft's also names the entity and the old and
        // new values.
        if (v.serializer() != item.accessor.serializer())
            throw new IllegalStateException("Invalid entity data item type for field " + item.accessor.id());
        item.value = (T) v.value();
    }

    public static class Builder {
        private final SyncedDataHolder entity;
        private final DataItem<?>[] itemsById;

        public Builder(SyncedDataHolder entity) {
            this.entity = entity;
            int n = -1;
            for (Class<?> c = entity.getClass(); c != null; c = c.getSuperclass()) {
                if (ID_COUNTERS.containsKey(c)) { n = ID_COUNTERS.get(c); break; }
            }
            this.itemsById = new DataItem<?>[n + 1];
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (itemsById[accessor.id()] != null) throw new IllegalArgumentException("Duplicate id value for " + accessor.id() + "!");
            itemsById[accessor.id()] = new DataItem<>(accessor, value);
            return this;
        }

        public SynchedEntityData build() {
            for (int i = 0; i < itemsById.length; i++)
                if (itemsById[i] == null) throw new IllegalStateException("Entity " + entity.getClass() + " has not defined synched data value " + i);
            return new SynchedEntityData(entity, itemsById);
        }
    }

    public static class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        final T initialValue;
        T value;
        boolean dirty;

        public DataItem(EntityDataAccessor<T> accessor, T value) { this.accessor = accessor; this.initialValue = value; this.value = value; }

        public DataValue<T> value() { return DataValue.create(accessor, value); }
    }

    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
        public static <T> DataValue<T> create(EntityDataAccessor<T> accessor, T value) {
            return new DataValue<>(accessor.id(), accessor.serializer(), accessor.serializer().copy(value));
        }
    }
}
