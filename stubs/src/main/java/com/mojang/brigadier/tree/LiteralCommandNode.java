// Stand-in for Brigadier's LiteralCommandNode: a node matching one fixed word.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.literal = literal;
    }

    @Override
    public String getName() { return literal; }

    @Override
    public void parse(StringReader reader, CommandContextBuilder<S> context) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead(literal.length())) {
            int end = start + literal.length();
            if (reader.getString().substring(start, end).equals(literal)) {
                reader.setCursor(end);
                if (!reader.canRead() || reader.peek() == ' ') {
                    // Passes no range; Brigadier passes the matched start-to-end range. Brigadier
                    // fails with its built-in literal-incorrect exception, not reader.error.
                    context.withNode(this);
                    return;
                }
                reader.setCursor(start);
            }
        }
        throw reader.error("Expected literal " + literal);
    }
}
