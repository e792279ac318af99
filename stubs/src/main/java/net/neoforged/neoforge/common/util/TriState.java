// Stand-in for NeoForge's TriState: true, false or default (let the game decide).
package net.neoforged.neoforge.common.util;

public enum TriState {
    TRUE, DEFAULT, FALSE
}
