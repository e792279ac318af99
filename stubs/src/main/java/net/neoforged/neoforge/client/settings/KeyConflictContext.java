// Stand-in (skeleton, to be filled): net.neoforged.neoforge.client.settings.KeyConflictContext.
package net.neoforged.neoforge.client.settings;

public class KeyConflictContext {
}
