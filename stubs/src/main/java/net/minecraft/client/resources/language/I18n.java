// Stand-in (skeleton, to be filled): net.minecraft.client.resources.language.I18n.
package net.minecraft.client.resources.language;

public class I18n {
}
