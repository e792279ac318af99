// Stand-in for Minecraft's ClientLevel: the client's view of one dimension. It mirrors the server level it
// is made from (blocks, block entities, entities, clock) as a perfectly synced client would, plus what only
// the client has: block states the server sent as updates (kept until the server's own block there
// changes), client-only entities (phantoms; printed when added) and the local player.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import standin.HostOutput;

public class ClientLevel extends Level {
    private final Level source;
    /** Per position: the state the server told this client, and the server's own state at that moment. */
    private final Map<BlockPos, BlockState[]> sentStates = new HashMap<>();
    private boolean disconnected;

    /** The client level of a dimension of the singleplayer server. */
    public ClientLevel(ResourceKey<Level> dimension) {
        this(Minecraft.getInstance().getSingleplayerServer().getLevel(dimension));
    }

    private ClientLevel(Level source) {
        super(source.dimension(), source.dimensionType(), source.getBiome(BlockPos.ZERO), generated(source), source.getLevelData(), true);
        this.source = source;
    }

    private static List<BlockState> generated(Level source) {
        List<BlockState> layers = new ArrayList<>();
        for (int y = source.getMinBuildHeight(); y <= source.generatedTop(); y++) layers.add(source.generatedState(y));
        return layers;
    }

    public DimensionSpecialEffects effects() { return DimensionSpecialEffects.forType(dimensionType()); }

    /** The server level this client level mirrors. */
    public Level source() { return source; }

    @Override
    public RegistryAccess registryAccess() { return source.registryAccess(); }

    // --- blocks ---------------------------------------------------------------------------

    /** A block update packet: the client now sees this state here. */
    public void setServerVerifiedBlockState(BlockPos pos, BlockState state) {
        BlockPos p = pos.immutable();
        BlockState real = source.getBlockState(p);
        if (state == real) sentStates.remove(p);
        else sentStates.put(p, new BlockState[]{state, real});
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState real = source.getBlockState(pos);
        BlockState[] sent = sentStates.get(pos);
        if (sent == null) return real;
        if (sent[1] != real) {
            sentStates.remove(pos);
            return real;
        }
        return sent[0];
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        setServerVerifiedBlockState(pos, state);
        return true;
    }

    @Override
    public boolean hasChunk(int x, int z) { return true; }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) { return source.getBlockEntity(pos); }

    // --- entities -------------------------------------------------------------------------

    public void addEntity(Entity entity) {
        removeEntity(entity.getId(), Entity.RemovalReason.DISCARDED);
        entity.setLevel(this);
        entitiesById.put(entity.getId(), entity);
        entitiesByUuid.put(entity.getUUID(), entity);
        if (!(entity instanceof Player))
            HostOutput.line("entity", String.format(Locale.ROOT, "%s appears at %.1f %.1f %.1f",
                    BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()), entity.getX(), entity.getY(), entity.getZ()));
    }

    public void removeEntity(int id, Entity.RemovalReason reason) {
        Entity e = entitiesById.remove(id);
        if (e == null) return;
        entitiesByUuid.remove(e.getUUID());
        if (!e.isRemoved()) e.setRemoved(reason);
        if (!(e instanceof Player))
            HostOutput.line("entity", BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()) + " is gone");
    }

    /** The client-only entities (and the local player). */
    public Iterable<Entity> entitiesForRendering() { return new ArrayList<>(entitiesById.values()); }

    /** One client tick of the client-only entities (the local player follows the server). */
    public void tickEntities() {
        for (Entity e : new ArrayList<>(entitiesById.values())) {
            if (e.isRemoved()) removeEntity(e.getId(), e.getRemovalReason());
            else if (!(e instanceof Player)) e.tick();
        }
    }

    @Override
    public Entity getEntity(int id) {
        Entity own = super.getEntity(id);
        if (own != null) return own;
        Entity e = source.getEntity(id);
        return e instanceof Player ? null : e;
    }

    @Override
    public Iterable<Entity> getAllEntities() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : super.getAllEntities()) out.add(e);
        for (Entity e : source.getAllEntities()) if (!(e instanceof Player)) out.add(e);
        return out;
    }

    @Override
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> out = super.getEntities(except, box, predicate);
        for (Entity e : source.getEntities(except, box, predicate)) if (!(e instanceof Player)) out.add(e);
        return out;
    }

    @Override
    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> predicate) {
        List<T> out = super.getEntities(test, box, predicate);
        for (T e : source.getEntities(test, box, predicate)) if (!(e instanceof Player)) out.add(e);
        return out;
    }

    @Override
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> out = new ArrayList<>();
        for (Entity e : entitiesById.values()) if (e instanceof AbstractClientPlayer p && !p.isRemoved()) out.add(p);
        return out;
    }

    public void disconnect() { disconnected = true; }

    public boolean isDisconnected() { return disconnected; }
}
