// Stand-in for Minecraft's BookViewScreen: a written book opened at its first page.
package net.minecraft.client.gui.screens.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.WrittenBookContent;

public class BookViewScreen extends Screen {
    private final BookAccess book;
    private int page;

    public BookViewScreen(BookAccess book) {
        super(Component.translatable("book.view.title"));
        this.book = book;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.literal("<"), b -> page = Math.max(0, page - 1)).bounds(width / 2 - 100, 160, 20, 20).build());
        addRenderableWidget(Button.builder(Component.literal(">"), b -> page = Math.min(book.getPageCount() - 1, page + 1)).bounds(width / 2 + 80, 160, 20, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose()).bounds(width / 2 - 100, 196, 200, 20).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawString(font, Component.translatable("book.pageIndicator", page + 1, Math.max(book.getPageCount(), 1)), width / 2 + 40, 18, 0);
        if (page < book.getPageCount()) graphics.drawWordWrap(font, book.getPage(page), width / 2 - 56, 32, 114, 0);
    }

    public record BookAccess(List<Component> pages) {
        public static BookAccess fromItem(ItemStack stack) {
            WrittenBookContent content = stack.get(DataComponents.WRITTEN_BOOK_CONTENT);
            List<Component> out = new ArrayList<>();
            // This takes each page's raw text and reads only written books, whereas Minecraft uses
            // the filtered text when text filtering is on and also reads writable books.
            if (content != null) for (Filterable<Component> p : content.pages()) out.add(p.raw());
            return new BookAccess(out);
        }

        public int getPageCount() { return pages.size(); }

        public Component getPage(int index) { return pages.get(index); }
    }
}
