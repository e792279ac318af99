// Stand-in (skeleton, to be filled): net.neoforged.neoforge.client.gui.ConfigurationScreen.
package net.neoforged.neoforge.client.gui;

public class ConfigurationScreen {
}
