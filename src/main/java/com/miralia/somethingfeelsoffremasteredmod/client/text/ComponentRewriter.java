package com.miralia.somethingfeelsoffremasteredmod.client.text;

import java.util.Optional;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

/**
 * Structure-preserving {@link Component} transform. Plain literal text leaves
 * and the text arguments of translatable frames are passed through a
 * {@link TextOp}; everything else is copied verbatim: styles (colours,
 * clickEvent, hoverEvent, insertion) and the translate key + fallback of every
 * translatable frame. Components that look like player names are never
 * rewritten, nor are their siblings.
 */
final class ComponentRewriter {
    private static final int MAX_DEPTH = 24;

    private ComponentRewriter() {
    }

    /** Maps one piece of text to its rewritten form. */
    interface TextOp {
        String apply(String text);
    }

    /** Rebuilds {@code component} with every plain text leaf passed through {@code op}. */
    static MutableComponent rewrite(Component component, TextOp op) {
        return rewrite(component, op, 0);
    }

    /**
     * Flattens a component into a sequence of literal pieces, one per
     * non-empty rendered text run, each keeping its style.
     */
    static MutableComponent flatten(Component component) {
        MutableComponent out = Component.empty();
        // Returning empty keeps visit walking the whole tree. A present value would stop it early.
        component.visit((style, text) -> {
            if (!text.isEmpty()) {
                out.append(Component.literal(text).setStyle(style));
            }
            // Empty runs are dropped, so a component with no text flattens to an empty parent.
            return Optional.empty();
        }, Style.EMPTY);
        return out;
    }

    private static MutableComponent rewrite(Component component, TextOp op, int depth) {
        // Anything past 24 levels is returned as a plain copy. Deep nesting can't overflow the
        // stack, but that text stays unrewritten.
        if (depth > MAX_DEPTH) {
            // Depth guard: too deeply nested subtrees are handed back untouched.
            return component.copy();
        }
        ComponentContents contents = component.getContents();
        MutableComponent out;
        if (contents instanceof PlainTextContents plain) {
            // Names are left as they are.
            out = Component.literal(isName(component) ? plain.text() : op.apply(plain.text()));
        } else if (contents instanceof TranslatableContents translatable) {
            Object[] args = translatable.getArgs();
            Object[] mapped = new Object[args.length];
            // For chat and message-display frames, only the body is rewritten; the sender and
            // other args are kept.
            boolean decoration = isDecoration(translatable.getKey());
            for (int i = 0; i < args.length; i++) {
                Object arg = args[i];
                // Message frames: only the trailing arg (the message body) is
                // rewritten. Other frames: every arg except names.
                boolean rewriteArg = decoration
                        ? i == args.length - 1
                        : !(arg instanceof Component name && isName(name));
                if (!rewriteArg) {
                    mapped[i] = arg;
                } else if (arg instanceof Component c) {
                    mapped[i] = rewrite(c, op, depth + 1);
                } else if (arg instanceof String s) {
                    mapped[i] = op.apply(s);
                } else {
                    // Numeric / non-text arguments are kept as they are.
                    mapped[i] = arg;
                }
            }
            // Key and fallback are never changed.
            out = Component.translatableWithFallback(translatable.getKey(), translatable.getFallback(), mapped);
        } else {
            // Keybind, score, selector, object and other contents: copied verbatim.
            out = MutableComponent.create(contents);
        }
        // setStyle REPLACES — the original style is installed, clickEvent and all.
        out.setStyle(component.getStyle());
        for (Component sibling : component.getSiblings()) {
            // A name's siblings are copied untouched as well.
            out.append(isName(component) ? sibling.copy() : rewrite(sibling, op, depth + 1));
        }
        return out;
    }

    /**
     * Whether this key is a chat or message-display frame whose trailing
     * argument is the message body.
     */
    static boolean isDecoration(String key) {
        // Matched by prefix, so every chat.type.* variant counts.
        return key.startsWith("chat.type.") || key.startsWith("commands.message.display.");
    }

    /** Whether this component looks like a player name (insertion, entity hover or /tell suggestion). */
    static boolean isName(Component component) {
        Style style = component.getStyle();
        // Any insertion at all is taken as a name, whatever its value.
        if (style.getInsertion() != null) {
            return true;
        }
        HoverEvent hover = style.getHoverEvent();
        if (hover != null && hover.getAction() == HoverEvent.Action.SHOW_ENTITY) {
            return true;
        }
        ClickEvent click = style.getClickEvent();
        // The trailing space in the prefix means only a command that starts with "/tell " matches.
        return click != null && click.getAction() == ClickEvent.Action.SUGGEST_COMMAND
                && click.getValue().startsWith("/tell ");
    }
}
