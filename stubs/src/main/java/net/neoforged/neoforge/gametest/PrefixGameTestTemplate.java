// Stand-in (skeleton, to be filled): net.neoforged.neoforge.gametest.PrefixGameTestTemplate.
package net.neoforged.neoforge.gametest;

public @interface PrefixGameTestTemplate {
}
