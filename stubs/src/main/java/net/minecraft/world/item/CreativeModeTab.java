// Stand-in for Minecraft's CreativeModeTab: a titled tab with an icon and the stacks it lists.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

public class CreativeModeTab {
    private final Component displayName;
    private final Supplier<ItemStack> iconGenerator;
    private final DisplayItemsGenerator displayItemsGenerator;
    private final List<ItemStack> displayItems = new ArrayList<>();

    CreativeModeTab(Builder b) {
        displayName = b.title;
        iconGenerator = b.icon;
        displayItemsGenerator = b.displayItems;
    }

    public static Builder builder() { return new Builder(); }

    public Component getDisplayName() { return displayName; }
    /**
     * Calls the supplier on every call, unlike Minecraft, which keeps the first icon.
     */
    public ItemStack getIconItem() { return iconGenerator.get(); }
    public List<ItemStack> getDisplayItems() { return displayItems; }

    /** Rebuilds the listed stacks through the tab's generator. */
    public void buildContents(ItemDisplayParameters parameters) {
        displayItems.clear();
        // Adds every stack as given, unlike Minecraft, which throws on a count other than one or a
        // stack listed twice.
        displayItemsGenerator.accept(parameters, stack -> displayItems.add(stack));
    }

    public record ItemDisplayParameters(boolean hasPermissions, HolderLookup.Provider holders) {}

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }

    @FunctionalInterface
    public interface Output {
        void accept(ItemStack stack);

        default void accept(ItemLike item) { accept(new ItemStack(item)); }
    }

    public static class Builder {
        private Component title = Component.empty();
        private Supplier<ItemStack> icon = () -> ItemStack.EMPTY;
        private DisplayItemsGenerator displayItems = (p, o) -> {};

        public Builder title(Component title) { this.title = title; return this; }
        public Builder icon(Supplier<ItemStack> icon) { this.icon = icon; return this; }
        public Builder displayItems(DisplayItemsGenerator generator) { displayItems = generator; return this; }
        public CreativeModeTab build() { return new CreativeModeTab(this); }
    }
}
