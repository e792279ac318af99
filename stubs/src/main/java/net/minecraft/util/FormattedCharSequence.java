// Stand-in (skeleton, to be filled): net.minecraft.util.FormattedCharSequence.
package net.minecraft.util;

public class FormattedCharSequence {
}
