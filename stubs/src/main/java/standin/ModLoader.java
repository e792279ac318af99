// Stand-in host: NeoForge's loading of the mod — @Mod classes, @EventBusSubscriber classes, the mod-bus events in order.
package standin;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;

final class ModLoader {
    private static final String MOD = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/neoforged/fml/common/EventBusSubscriber;";

    final Dist dist;
    final IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
    final Map<String, ModContainer> containers = new LinkedHashMap<>();
    final List<Object> mods = new ArrayList<>();
    final List<Class<?>> subscribers = new ArrayList<>();

    ModLoader(Dist dist) { this.dist = dist; }

    /** Finds, constructs and wires the mod for this side; then the host fires the mod-bus events. */
    void load() {
        ClassLoader loader = ModLoader.class.getClassLoader();
        List<Class<?>> modClasses = new ArrayList<>();
        for (String name : Classpath.classesMentioning(Classpath.modRoots(), MOD, SUBSCRIBER)) {
            Class<?> c;
            try {
                c = Class.forName(name, false, loader);
            } catch (ClassNotFoundException | LinkageError e) {
                HostOutput.line("log", "skipped " + name + ": " + e);
                continue;
            }
            Mod m = c.getAnnotation(Mod.class);
            if (m != null && onSide(m.dist())) modClasses.add(c);
            EventBusSubscriber s = c.getAnnotation(EventBusSubscriber.class);
            if (s != null && onSide(s.value())) subscribers.add(c);
        }
        // Common mod classes first, then the side-restricted ones, each in name order.
        modClasses.sort(Comparator.comparing((Class<?> c) -> c.getAnnotation(Mod.class).dist().length < 2).thenComparing(Class::getName));
        subscribers.sort(Comparator.comparing(Class::getName));
        // The mod file's scan data (its classes), which FML keeps in ModList.
        for (String pkg : modClasses.stream().map(Class::getPackageName).distinct().toList())
            for (java.nio.file.Path root : Classpath.modRoots())
                net.neoforged.fml.ModList.get().getAllScanData().add(net.neoforged.neoforgespi.language.ModFileScanData.scan(root, pkg + "."));
        for (Class<?> c : modClasses) {
            ModContainer container = containers.computeIfAbsent(c.getAnnotation(Mod.class).value(), id -> new ModContainer(id, modBus));
            mods.add(construct(c, container));
        }
        for (Class<?> c : subscribers) subscribe(c);
        HostOutput.line("log", "loaded " + containers.keySet() + ": " + mods.size() + " mod classes, " + subscribers.size() + " event subscribers");
    }

    private boolean onSide(Dist[] dists) { return Arrays.asList(dists).contains(dist); }

    /** Whatever constructor it has among (IEventBus, ModContainer), (IEventBus), (ModContainer, IEventBus), (ModContainer), (). */
    private Object construct(Class<?> c, ModContainer container) {
        Constructor<?> best = null;
        for (Constructor<?> k : c.getDeclaredConstructors()) {
            boolean fits = true;
            // Only IEventBus and ModContainer parameters count as fitting here. NeoForge's mod
            // container also accepts a Dist parameter, so in this stub a constructor taking Dist
            // is passed over.
            for (Class<?> p : k.getParameterTypes()) fits &= p == IEventBus.class || p == ModContainer.class;
            if (fits && (best == null || k.getParameterCount() > best.getParameterCount())) best = k;
        }
        if (best == null) throw new IllegalStateException(c.getName() + " has no constructor NeoForge can call");
        Object[] args = new Object[best.getParameterCount()];
        for (int i = 0; i < args.length; i++) args[i] = best.getParameterTypes()[i] == IEventBus.class ? modBus : container;
        try {
            best.setAccessible(true);
            return best.newInstance(args);
        } catch (InvocationTargetException e) {
            throw rethrow(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Each static @SubscribeEvent method goes on the bus its event type belongs to. */
    @SuppressWarnings("unchecked")
    private void subscribe(Class<?> c) {
        for (Method m : c.getDeclaredMethods()) {
            SubscribeEvent se = m.getAnnotation(SubscribeEvent.class);
            if (se == null || !Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 1) continue;
            Class<? extends Event> type = (Class<? extends Event>) m.getParameterTypes()[0];
            IEventBus bus = IModBusEvent.class.isAssignableFrom(type) ? modBus : net.neoforged.neoforge.common.NeoForge.EVENT_BUS;
            m.setAccessible(true);
            bus.addListener(se.priority(), se.receiveCanceled(), (Class<Event>) type, e -> {
                try {
                    m.invoke(null, e);
                } catch (InvocationTargetException x) {
                    throw rethrow(x.getCause());
                } catch (IllegalAccessException x) {
                    throw new IllegalStateException(x);
                }
            });
        }
    }

    static RuntimeException rethrow(Throwable t) {
        if (t instanceof RuntimeException r) throw r;
        if (t instanceof Error e) throw e;
        throw new IllegalStateException(t);
    }
}
