// Stand-in for Minecraft's LecternBlockEntity: the book on a lectern and its open page.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.LecternMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class LecternBlockEntity extends BlockEntity implements MenuProvider {
    private ItemStack book = ItemStack.EMPTY;
    private int page;

    public LecternBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.LECTERN, pos, state); }

    public ItemStack getBook() { return book; }

    public boolean hasBook() { return !book.isEmpty(); }

    public void setBook(ItemStack stack) {
        book = stack;
        page = 0;
        setChanged();
    }

    public int getPage() { return page; }

    @Override
    public Component getDisplayName() { return Component.translatable("container.lectern"); }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        // Unlike Minecraft's, the menu gets a separate one-slot container and no page data.
        SimpleContainer view = new SimpleContainer(1);
        view.setItem(0, book);
        return new LecternMenu(containerId, view);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        if (!book.isEmpty()) {
            tag.put("Book", book.save(registries));
            tag.putInt("Page", page);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        book = tag.contains("Book") ? ItemStack.parseOptional(registries, tag.getCompound("Book")) : ItemStack.EMPTY;
        // Unlike Minecraft's, the page is not clamped to the book's page count.
        page = tag.getInt("Page");
    }
}
