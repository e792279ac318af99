// Stand-in for Brigadier's CommandDispatcher: the command tree; parses command lines against it and runs them.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    /** Adds the literal's tree to the root, merging with a command already registered under that name. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> build = command.build();
        root.addChild(build);
        return build;
    }

    public RootCommandNode<S> getRoot() { return root; }

    public int execute(String input, S source) throws CommandSyntaxException { return execute(parse(input, source)); }

    /** Runs the parsed command and returns its result; a line that did not parse fully throws. */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
            throw reader.error(parse.getContext().getNodes().isEmpty()
                    ? "Unknown or incomplete command, see below for error" : "Incorrect argument for command");
        }
        CommandContext<S> context = parse.getContext().build();
        if (context.getCommand() == null) throw reader.error("Unknown or incomplete command, see below for error");
        // Runs the one command found and returns its result; Brigadier's execute also follows
        // redirects and forks and passes results to a consumer, none of which this stub does.
        return context.getCommand().run(context);
    }

    public ParseResults<S> parse(String command, S source) {
        return parseNodes(root, new StringReader(command), new CommandContextBuilder<>(source));
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader originalReader, CommandContextBuilder<S> contextSoFar) {
        S source = contextSoFar.getSource();
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<ParseResults<S>> potentials = new ArrayList<>();
        int cursor = originalReader.getCursor();
        for (CommandNode<S> child : node.getRelevantNodes(originalReader)) {
            if (!child.canUse(source)) continue;
            CommandContextBuilder<S> context = contextSoFar.copy();
            StringReader reader = new StringReader(originalReader);
            try {
                try {
                    child.parse(reader, context);
                } catch (RuntimeException e) {
                    throw reader.error("Could not parse command: " + e.getMessage());
                }
                if (reader.canRead() && reader.peek() != ' ')
                    throw reader.error("Expected whitespace to end one argument, but found trailing data");
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                reader.setCursor(cursor);
                continue;
            }
            context.withCommand(child.getCommand());
            // Descending always needs the space plus one more character; Brigadier asks for only
            // one when the node redirects, a case not handled here.
            if (reader.canRead(2)) {
                reader.skip();
                potentials.add(parseNodes(child, reader, context));
            } else {
                potentials.add(new ParseResults<>(context, reader, Map.of()));
            }
        }
        if (potentials.isEmpty()) return new ParseResults<>(contextSoFar, originalReader, errors);
        potentials.sort((a, b) -> {
            boolean ra = a.getReader().canRead(), rb = b.getReader().canRead();
            if (ra != rb) return ra ? 1 : -1;
            boolean ea = a.getExceptions().isEmpty(), eb = b.getExceptions().isEmpty();
            return ea == eb ? 0 : ea ? -1 : 1;
        });
        return potentials.get(0);
    }
}
