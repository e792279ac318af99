// Stand-in (skeleton, to be filled): net.minecraft.locale.Language.
package net.minecraft.locale;

public class Language {
}
