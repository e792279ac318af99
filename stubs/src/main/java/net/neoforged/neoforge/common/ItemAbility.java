// Stand-in (skeleton, to be filled): net.neoforged.neoforge.common.ItemAbility.
package net.neoforged.neoforge.common;

public class ItemAbility {
}
