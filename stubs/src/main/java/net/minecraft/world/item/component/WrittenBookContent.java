// Stand-in for Minecraft's WrittenBookContent: a signed book's title, author, generation and pages.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.entity.player.Player;

public record WrittenBookContent(Filterable<String> title, String author, int generation, List<Filterable<Component>> pages, boolean resolved) {
    public static final WrittenBookContent EMPTY = new WrittenBookContent(Filterable.passThrough(""), "", 0, List.of(), true);
    /**
     * Only the raw title and page text are written and read, so filtered variants, which the
     * game's codec keeps, are lost on a round trip.
     */
    public static final Codec<WrittenBookContent> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("title").forGetter(w -> w.title().raw()),
            Codec.STRING.fieldOf("author").forGetter(WrittenBookContent::author),
            Codec.INT.optionalFieldOf("generation", 0).forGetter(WrittenBookContent::generation),
            ComponentSerialization.CODEC.listOf().optionalFieldOf("pages", List.of()).forGetter(w -> w.pages().stream().map(Filterable::raw).toList()),
            Codec.BOOL.optionalFieldOf("resolved", false).forGetter(WrittenBookContent::resolved)
    ).apply(i, (title, author, gen, pages, resolved) -> new WrittenBookContent(Filterable.passThrough(title), author, gen,
            pages.stream().map(Filterable::passThrough).toList(), resolved)));

    public WrittenBookContent withReplacedPages(List<Filterable<Component>> newPages) { return new WrittenBookContent(title, author, generation, newPages, false); }

    public WrittenBookContent markResolved() { return new WrittenBookContent(title, author, generation, pages, true); }

    /** The book with its pages resolved for the reader (null if already resolved); text needs no resolving here. */
    @Nullable
    public WrittenBookContent resolve(CommandSourceStack source, @Nullable Player player) {
        return resolved ? null : markResolved();
    }
}
