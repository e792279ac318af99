// Stand-in (skeleton, to be filled): net.neoforged.neoforge.common.ItemAbilities.
package net.neoforged.neoforge.common;

public class ItemAbilities {
}
