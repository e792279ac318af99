// Stand-in for FML's ModList: the loaded mod ids and the mods' class scan data (filled by the host at load).
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.neoforged.neoforgespi.language.ModFileScanData;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> modIds = new LinkedHashSet<>(List.of("minecraft", "neoforge"));
    private final List<ModFileScanData> scanData = new ArrayList<>();

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modId) { return modIds.contains(modId); }

    void add(String modId) { modIds.add(modId); }

    /** Mutable: the host adds one ModFileScanData per mod file (ModFileScanData.scan). */
    public List<ModFileScanData> getAllScanData() { return scanData; }
}
