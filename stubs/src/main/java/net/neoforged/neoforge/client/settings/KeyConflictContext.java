// Stand-in for NeoForge's KeyConflictContext: the standard key mapping contexts.
package net.neoforged.neoforge.client.settings;

public enum KeyConflictContext implements IKeyConflictContext {
    UNIVERSAL, GUI, IN_GAME
}
