// Stand-in (skeleton, to be filled): net.minecraft.tags.DamageTypeTags.
package net.minecraft.tags;

public class DamageTypeTags {
}
