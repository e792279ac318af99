// Stand-in (skeleton, to be filled): net.neoforged.neoforge.client.gui.IConfigScreenFactory.
package net.neoforged.neoforge.client.gui;

public class IConfigScreenFactory {
}
