// Stand-in for Brigadier's CommandContext: the source and parsed arguments a command runs with.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import java.util.Map;

public class CommandContext<S> {
    /**
     * Lacks byte, short and char, which Brigadier maps too; asking for those primitive classes
     * always throws here.
     */
    private static final Map<Class<?>, Class<?>> WRAPPERS = Map.of(int.class, Integer.class, float.class, Float.class,
            double.class, Double.class, long.class, Long.class, boolean.class, Boolean.class);
    private final S source;
    private final Map<String, Object> arguments;
    private final Command<S> command;

    public CommandContext(S source, Map<String, Object> arguments, Command<S> command) {
        this.source = source;
        this.arguments = arguments;
        this.command = command;
    }

    public S getSource() { return source; }

    public Command<S> getCommand() { return command; }

    @SuppressWarnings("unchecked")
    public <V> V getArgument(String name, Class<V> clazz) {
        Object result = arguments.get(name);
        if (result == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        Class<?> wanted = WRAPPERS.getOrDefault(clazz, clazz);
        if (!wanted.isInstance(result))
            throw new IllegalArgumentException("Argument '" + name + "' is defined as "
                    + result.getClass().getSimpleName() + ", not " + clazz);
        return (V) result;
    }
}
