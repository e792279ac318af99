// Stand-in for Minecraft's ComponentSerialization: the Component codec (the game's JSON/NBT text format:
// a plain string, or {text|translate, with, fallback, style fields, extra}) and its network codec.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.IntStream;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import net.minecraft.ChatFormatting;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

public class ComponentSerialization {
    public static final Codec<Component> CODEC = new Codec<Component>() {
        @Override public <T> DataResult<Pair<Component, T>> decode(DynamicOps<T> ops, T input) {
            try {
                return DataResult.success(Pair.of(read(ops, input), ops.empty()));
            } catch (RuntimeException e) {
                return DataResult.error(() -> "Not a component: " + e.getMessage());
            }
        }

        @Override public <T> DataResult<T> encode(Component c, DynamicOps<T> ops, T prefix) { return DataResult.success(write(ops, c)); }
    };

    /** Components travel as NBT on the wire, as in the game. */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = StreamCodec.of(
            (buf, c) -> {
                try {
                    // This stub encodes and decodes through plain NbtOps and ignores the buffer's
                    // registry access. The game's component stream codec runs the component codec
                    // with registry-aware ops.
                    NbtIo.writeUnnamedTag(CODEC.encodeStart(NbtOps.INSTANCE, c).getOrThrow(), new ByteBufOutputStream(buf));
                } catch (java.io.IOException e) {
                    throw new io.netty.handler.codec.EncoderException(e);
                }
            },
            buf -> {
                try {
                    return CODEC.parse(NbtOps.INSTANCE, NbtIo.readUnnamedTag(new ByteBufInputStream(buf), NbtAccounter.create(2097152L))).getOrThrow();
                } catch (java.io.IOException e) {
                    throw new io.netty.handler.codec.DecoderException(e);
                }
            });

    private static <T> Map<String, T> map(DynamicOps<T> ops, T input) {
        Map<String, T> m = new LinkedHashMap<>();
        ops.getMapValues(input).getOrThrow().forEach(p -> m.put(ops.getStringValue(p.getFirst()).getOrThrow(), p.getSecond()));
        return m;
    }

    private static <T> String str(DynamicOps<T> ops, T v) { return ops.getStringValue(v).getOrThrow(); }

    private static <T> Component read(DynamicOps<T> ops, T input) {
        DataResult<String> s = ops.getStringValue(input);
        if (s.isSuccess()) return Component.literal(s.getOrThrow());
        if (ops.getMapValues(input).isError()) {
            List<T> items = ops.getStream(input).getOrThrow().toList();
            if (items.isEmpty()) throw new IllegalArgumentException("empty list");
            MutableComponent first = read(ops, items.get(0)).copy();
            for (int i = 1; i < items.size(); i++) first.append(read(ops, items.get(i)));
            return first;
        }
        Map<String, T> m = map(ops, input);
        MutableComponent c;
        if (m.containsKey("translate")) {
            List<Object> args = new ArrayList<>();
            if (m.containsKey("with")) {
                for (T a : ops.getStream(m.get("with")).getOrThrow().toList()) {
                    if (ops.getStringValue(a).isSuccess()) args.add(str(ops, a));
                    else if (ops.getNumberValue(a).isSuccess()) args.add(ops.getNumberValue(a).getOrThrow());
                    else args.add(read(ops, a));
                }
            }
            c = Component.translatableWithFallback(str(ops, m.get("translate")), m.containsKey("fallback") ? str(ops, m.get("fallback")) : null, args.toArray());
        } else {
            c = Component.literal(m.containsKey("text") ? str(ops, m.get("text")) : "");
        }
        Style st = Style.EMPTY;
        if (m.containsKey("color")) {
            String col = str(ops, m.get("color"));
            // This stub turns a colour name straight into its RGB value, so a colour read as red
            // is written back as a hex string. The game keeps the colour name and writes red back
            // out.
            st = st.withColor(col.startsWith("#") ? Integer.valueOf(Integer.parseInt(col.substring(1), 16)) : ChatFormatting.valueOf(col.toUpperCase(Locale.ROOT)).getColor());
        }
        if (m.containsKey("bold")) st = st.withBold(ops.getBooleanValue(m.get("bold")).getOrThrow());
        if (m.containsKey("italic")) st = st.withItalic(ops.getBooleanValue(m.get("italic")).getOrThrow());
        if (m.containsKey("underlined")) st = st.withUnderlined(ops.getBooleanValue(m.get("underlined")).getOrThrow());
        if (m.containsKey("strikethrough")) st = st.withStrikethrough(ops.getBooleanValue(m.get("strikethrough")).getOrThrow());
        if (m.containsKey("obfuscated")) st = st.withObfuscated(ops.getBooleanValue(m.get("obfuscated")).getOrThrow());
        if (m.containsKey("insertion")) st = st.withInsertion(str(ops, m.get("insertion")));
        if (m.containsKey("clickEvent")) {
            Map<String, T> e = map(ops, m.get("clickEvent"));
            st = st.withClickEvent(new ClickEvent(ClickEvent.Action.valueOf(str(ops, e.get("action")).toUpperCase(Locale.ROOT)), str(ops, e.get("value"))));
        }
        if (m.containsKey("hoverEvent")) {
            Map<String, T> e = map(ops, m.get("hoverEvent"));
            String action = str(ops, e.get("action"));
            // This stub reads only show_text and show_entity. A show_item or any other action
            // leaves the style without a hover event, whereas the game decodes show_item.
            if (action.equals("show_text")) st = st.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, read(ops, e.get("contents"))));
            else if (action.equals("show_entity")) {
                Map<String, T> info = map(ops, e.get("contents"));
                UUID id = UUIDUtil.CODEC.parse(ops, info.get("id")).getOrThrow();
                st = st.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_ENTITY, new HoverEvent.EntityTooltipInfo(
                        BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(str(ops, info.get("type")))), id,
                        info.containsKey("name") ? read(ops, info.get("name")) : null)));
            }
        }
        c.setStyle(st);
        if (m.containsKey("extra")) for (T x : ops.getStream(m.get("extra")).getOrThrow().toList()) c.append(read(ops, x));
        return c;
    }

    private static <T> T write(DynamicOps<T> ops, Component c) {
        Style st = c.getStyle();
        ComponentContents contents = c.getContents();
        if (st.isEmpty() && c.getSiblings().isEmpty() && contents instanceof PlainTextContents p) return ops.createString(p.text());
        Map<T, T> m = new LinkedHashMap<>();
        if (contents instanceof TranslatableContents t) {
            m.put(ops.createString("translate"), ops.createString(t.getKey()));
            if (t.getFallback() != null) m.put(ops.createString("fallback"), ops.createString(t.getFallback()));
            if (t.getArgs().length > 0) {
                List<T> args = new ArrayList<>();
                for (Object a : t.getArgs()) {
                    if (a instanceof Component ac) args.add(write(ops, ac));
                    else if (a instanceof Integer n) args.add(ops.createInt(n));
                    else if (a instanceof Long n) args.add(ops.createLong(n));
                    else if (a instanceof Number n) args.add(ops.createDouble(n.doubleValue()));
                    else if (a instanceof Boolean b) args.add(ops.createBoolean(b));
                    else args.add(ops.createString(String.valueOf(a)));
                }
                m.put(ops.createString("with"), ops.createList(args.stream()));
            }
        } else {
            // This stub flattens every content other than translatable text to its string under
            // text, so it comes back as plain literal text. The game writes each content type in
            // its own form.
            m.put(ops.createString("text"), ops.createString(contents instanceof PlainTextContents p ? p.text() : c.getString()));
        }
        if (st.getColor() != null) m.put(ops.createString("color"), ops.createString(String.format("#%06X", st.getColor())));
        Boolean[] flags = {st.isBold(), st.isItalic(), st.isUnderlined(), st.isStrikethrough(), st.isObfuscated()};
        String[] names = {"bold", "italic", "underlined", "strikethrough", "obfuscated"};
        // This stub writes only true flags, so an explicit false that overrides a parent style is
        // lost on write. The game writes false values as well.
        for (int i = 0; i < flags.length; i++) if (flags[i]) m.put(ops.createString(names[i]), ops.createBoolean(true));
        if (st.getInsertion() != null) m.put(ops.createString("insertion"), ops.createString(st.getInsertion()));
        if (st.getClickEvent() != null) {
            Map<T, T> e = new LinkedHashMap<>();
            e.put(ops.createString("action"), ops.createString(st.getClickEvent().getAction().name().toLowerCase(Locale.ROOT)));
            e.put(ops.createString("value"), ops.createString(st.getClickEvent().getValue()));
            m.put(ops.createString("clickEvent"), ops.createMap(e));
        }
        HoverEvent hover = st.getHoverEvent();
        if (hover != null) {
            Map<T, T> e = new LinkedHashMap<>();
            e.put(ops.createString("action"), ops.createString(hover.getAction().getName()));
            Component text = hover.getValue(HoverEvent.Action.SHOW_TEXT);
            HoverEvent.EntityTooltipInfo info = hover.getValue(HoverEvent.Action.SHOW_ENTITY);
            if (text != null) e.put(ops.createString("contents"), write(ops, text));
            if (info != null) {
                Map<T, T> i = new LinkedHashMap<>();
                i.put(ops.createString("type"), ops.createString(BuiltInRegistries.ENTITY_TYPE.getKey(info.type).toString()));
                i.put(ops.createString("id"), ops.createIntList(IntStream.of(UUIDUtil.uuidToIntArray(info.id))));
                info.name.ifPresent(n -> i.put(ops.createString("name"), write(ops, n)));
                e.put(ops.createString("contents"), ops.createMap(i));
            }
            m.put(ops.createString("hoverEvent"), ops.createMap(e));
        }
        if (!c.getSiblings().isEmpty()) {
            List<T> extra = new ArrayList<>();
            for (Component s : c.getSiblings()) extra.add(write(ops, s));
            m.put(ops.createString("extra"), ops.createList(extra.stream()));
        }
        return ops.createMap(m);
    }
}
