// Stand-in for Minecraft's client singleton: the one local client, with real state and printed output.
// Host (standin) use: new Minecraft(gameDir) at boot (becomes getInstance()); setUser(...) and
// setSingleplayerServer(server, levelSource) before the world starts; joinWorld(new LocalPlayer(l, profile), l)
// with l = new ClientLevel(dimension) when the player logs in (posts ClientPlayerNetworkEvent.LoggingIn);
// tick() once per game tick after the server tick (follows the server player with the same UUID: position,
// health, effects...; respawn or dimension change make a new LocalPlayer and post Clone; posts ClientTickEvent.Pre/Post,
// ticks the screen, client entities (tracking the server's), music and cave moods, sounds, toasts, then renders one
// frame: the camera hooks, printed when changed); while isPaused() (a pause screen is open) the host
// should not tick the server. Keys: KeyMapping.ALL.get(name).press(); screens: screen.widgets() /
// keyPressed(256, 0, 0); screenText()/hudText() give the text the open screen / the HUD layers draw
// (the host adds the layers from RegisterGuiLayersEvent to gui.layers with their names, and gives
// getEntityRenderDispatcher().providers to EntityRenderersEvent.RegisterRenderers, DimensionSpecialEffects.EFFECTS to
// RegisterDimensionSpecialEffectsEvent and getBlockColors().colors to RegisterColorHandlersEvent.Block). stopServer runs on disconnect.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.CrashReport;
import net.minecraft.SharedConstants;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import standin.HostOutput;

public class Minecraft {
    private static final SoundEvent CAVE_MOOD = SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("ambient.cave"));
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    public final GameRenderer gameRenderer = new GameRenderer(this);
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public HitResult hitResult;
    public Entity crosshairPickEntity;

    private final Window window = new Window();
    private final RenderTarget mainRenderTarget = new RenderTarget(854, 480);
    private final SkinManager skinManager = new SkinManager();
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager(soundManager);
    private final RandomSource random = RandomSource.create();
    private final ToastComponent toasts = new ToastComponent(this);
    private final TextureManager textureManager = new TextureManager();
    private final ResourceManager resourceManager = new ResourceManager();
    private final DebugScreenOverlay debugOverlay = new DebugScreenOverlay();
    private final DeltaTracker.Timer timer = new DeltaTracker.Timer();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final net.minecraft.client.color.block.BlockColors blockColors = new net.minecraft.client.color.block.BlockColors();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final Set<UUID> blocked = new HashSet<>();
    private final java.util.Queue<Runnable> tasks = new java.util.concurrent.ConcurrentLinkedQueue<>();
    private User user = new User("Player", UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes()));
    private IntegratedServer singleplayerServer;
    private ClientPacketListener connection;
    private LevelStorageSource levelSource;
    private ServerData currentServer;
    private Overlay overlay;
    private Entity cameraEntity;
    private Player serverPlayer;
    private boolean deathShown;
    /** How a disconnect stops the integrated server (the host may post the stopping events around it). */
    public Consumer<IntegratedServer> stopServer = IntegratedServer::stopServer;
    private boolean paused;
    private boolean windowActive = true;
    private boolean running = true;

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        instance = this;
    }

    public static Minecraft getInstance() { return instance; }

    // --- host side ---------------------------------------------------------------------------

    public void setUser(User user) { this.user = user; }

    public void setSingleplayerServer(IntegratedServer server, LevelStorageSource source) {
        this.singleplayerServer = server;
        this.levelSource = source;
    }

    /** The local player joins (before the server places its player); LoggingIn is posted. */
    public void joinWorld(LocalPlayer player, ClientLevel level) {
        this.level = level;
        this.player = player;
        this.cameraEntity = player;
        this.connection = new ClientPacketListener(this, player.getGameProfile());
        level.addEntity(player);
        updateTitle();
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(player));
    }

    /** Follows the server's player: a new one (respawn) or a new dimension makes a new local player (Clone). */
    private void followServerPlayer() {
        Player server = singleplayerServer.getPlayerList().getPlayer(player.getUUID());
        if (server == null) return;
        boolean spawned = serverPlayer == null; // the login and respawn packets carry the last death place, nothing else
        if (serverPlayer != null && (server != serverPlayer || server.level().dimension() != level.dimension())) {
            spawned = true;
            LocalPlayer old = player;
            level.removeEntity(old.getId(), Entity.RemovalReason.CHANGED_DIMENSION);
            if (server.level().dimension() != level.dimension()) level = new ClientLevel(server.level().dimension());
            player = new LocalPlayer(level, server.getGameProfile());
            player.syncFrom(server);
            player.setOldPosAndRot();
            level.addEntity(player);
            if (cameraEntity == old) cameraEntity = player;
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.Clone(old, player));
            if (screen instanceof DeathScreen) setScreen(null);
        }
        if (server != serverPlayer) deathShown = false;
        serverPlayer = server;
        player.syncFrom(server);
        if (spawned) player.setLastDeathLocation(server.getLastDeathLocation());
        if (server.isDeadOrDying() && !deathShown) {
            // what the combat-kill packet does: the death screen with the death message
            deathShown = true;
            DamageSource src = server.getLastDamageSource();
            setScreen(new DeathScreen(src == null ? Component.translatable("death.attack.generic", server.getDisplayName())
                    : src.getLocalizedDeathMessage(server), false));
        }
    }

    /** One client tick: the host calls it after each server tick. */
    public void tick() {
        if (!running) return;
        for (int n = tasks.size(); n > 0; n--) tasks.poll().run(); // the tasks queued before this tick (other threads may add)
        if (player != null && singleplayerServer != null) followServerPlayer();
        paused = singleplayerServer != null && screen != null && screen.isPauseScreen();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (screen != null) screen.tick();
        if (!paused) {
            gui.tick();
            if (level != null) level.tickEntities();
            if (level != null && player != null) {
                musicManager.tick();
                caveMood();
            }
            soundManager.tick(false);
        }
        toasts.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        timer.advance();
        gameRenderer.renderFrame(1.0F);
    }

    /** Now and then, while solid blocks are over the player's head (there is no light engine), the cave mood plays by it. */
    private void caveMood() {
        if (random.nextInt(6000) != 0) return;
        BlockPos head = BlockPos.containing(player.getEyePosition());
        for (int up = 1; up <= 8; up++) {
            if (!level.getBlockState(head.above(up)).blocksMotion()) continue;
            soundManager.play(new SimpleSoundInstance(CAVE_MOOD, SoundSource.AMBIENT, 0.7F, 0.8F + random.nextFloat() * 0.4F, random,
                    player.getX(), player.getEyeY(), player.getZ()));
            return;
        }
    }

    public void setWindowActive(boolean active) { this.windowActive = active; }

    /** False once the game stopped itself (Minecraft.stop or a crash): the host should quit. */
    public boolean isRunning() { return running; }

    /** The text the open screen draws, one entry per string drawn. */
    public List<String> screenText() {
        GuiGraphics g = new GuiGraphics(this);
        if (screen != null) {
            if (!NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(screen, g, 0, 0, 1.0F)).isCanceled()) {
                screen.render(g, 0, 0, 1.0F);
                NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, g, 0, 0, 1.0F));
            }
        }
        return g.drawnText();
    }

    /** The text the HUD layers draw. */
    public List<String> hudText() {
        GuiGraphics g = new GuiGraphics(this);
        gui.render(g, timer);
        return g.drawnText();
    }

    // --- what the mod calls ------------------------------------------------------------------

    public void setScreen(Screen newScreen) {
        ScreenEvent.Opening ev = null;
        if (newScreen != null) {
            ev = new ScreenEvent.Opening(screen, newScreen);
            if (NeoForge.EVENT_BUS.post(ev).isCanceled()) return;
            newScreen = ev.getNewScreen();
        }
        Screen old = screen;
        if (old != null && old != newScreen) old.removed();
        screen = newScreen;
        if (newScreen != null) {
            newScreen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
            HostOutput.line("screen", newScreen.getTitle().getString().isEmpty()
                    ? newScreen.getClass().getSimpleName() : newScreen.getTitle().getString());
        } else if (old != null) {
            HostOutput.line("screen", "closed");
        }
        updateTitle();
    }

    public void disconnect(Screen next) {
        if (player != null) NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(player));
        IntegratedServer server = singleplayerServer;
        singleplayerServer = null;
        if (server != null) stopServer.accept(server);
        serverPlayer = null;
        level = null;
        player = null;
        cameraEntity = null;
        connection = null;
        soundManager.stop();
        setScreen(next);
    }

    public void execute(Runnable task) { tasks.add(task); }

    public static boolean renderNames() { return !instance.options.hideGui; }

    public static ModCheck checkModStatus() { return new ModCheck(true); }

    public record ModCheck(boolean shouldReportAsModified) {}

    /** The game crashes with this report: it is printed (without stack frames) and the game stops. */
    public void delayCrash(CrashReport report) {
        for (String l : report.getFriendlyReport().split("\n")) if (!l.isBlank() && !l.startsWith("\tat ")) HostOutput.line("crash", l);
        stop();
    }

    public void stop() {
        running = false;
        HostOutput.line("log", "the game is closing");
    }

    public RenderTarget getMainRenderTarget() { return mainRenderTarget; }
    public SkinManager getSkinManager() { return skinManager; }

    /** Sets the window title the way the game does. */
    public void updateTitle() {
        window.setTitle("Minecraft" + (checkModStatus().shouldReportAsModified() ? " NeoForge*" : "") + " "
                + SharedConstants.getCurrentVersion().getName() + (singleplayerServer != null ? " - Singleplayer" : ""));
    }

    public SoundManager getSoundManager() { return soundManager; }
    public MusicManager getMusicManager() { return musicManager; }
    public ClientPacketListener getConnection() { return connection; }
    public IntegratedServer getSingleplayerServer() { return singleplayerServer; }
    public boolean hasSingleplayerServer() { return singleplayerServer != null; }
    public boolean isLocalServer() { return singleplayerServer != null; }
    public boolean isPaused() { return paused; }
    public User getUser() { return user; }
    public Window getWindow() { return window; }
    public TextureManager getTextureManager() { return textureManager; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public Entity getCameraEntity() { return cameraEntity; }
    public void setCameraEntity(Entity entity) {
        cameraEntity = entity;
        HostOutput.line("camera", "view from " + (entity == player ? "the player" : entity.getType().toString()
                + " at " + Math.round(entity.getX()) + " " + Math.round(entity.getY()) + " " + Math.round(entity.getZ())));
    }
    public boolean isBlocked(UUID id) { return blocked.contains(id); }
    public DebugScreenOverlay getDebugOverlay() { return debugOverlay; }
    public LevelStorageSource getLevelSource() { return levelSource; }
    public DeltaTracker getTimer() { return timer; }
    public BlockRenderDispatcher getBlockRenderer() { return blockRenderer; }
    public net.minecraft.client.color.block.BlockColors getBlockColors() { return blockColors; }
    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
    public ToastComponent getToasts() { return toasts; }
    public boolean showOnlyReducedInfo() { return false; }
    public Overlay getOverlay() { return overlay; }
    public boolean isWindowActive() { return windowActive; }
    public ServerData getCurrentServer() { return currentServer; }

}
