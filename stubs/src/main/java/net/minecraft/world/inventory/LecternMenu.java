// Stand-in (skeleton, to be filled): net.minecraft.world.inventory.LecternMenu.
package net.minecraft.world.inventory;

public class LecternMenu {
}
