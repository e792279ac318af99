// Stand-in for Minecraft's Language: English strings from every assets/*/lang/en_us.json on the classpath.
package net.minecraft.locale;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import net.minecraft.util.ResourceScan;

public class Language {
    private static Language instance;
    private final Map<String, String> strings;

    private Language(Map<String, String> strings) { this.strings = strings; }

    public static Language getInstance() {
        if (instance == null) {
            Map<String, String> all = new HashMap<>();
            // Reads en_us.json from every namespace. The game's built-in default language reads
            // only its own namespace's file.
            for (Map.Entry<String, List<URL>> e : ResourceScan.list("assets").entrySet()) {
                if (!e.getKey().matches("assets/[^/]+/lang/en_us\\.json")) continue;
                for (URL url : e.getValue()) {
                    for (Map.Entry<String, JsonElement> kv : JsonParser.parseString(ResourceScan.read(url)).getAsJsonObject().entrySet())
                        all.put(kv.getKey(), kv.getValue().getAsString());
                }
            }
            instance = new Language(all);
        }
        return instance;
    }

    public String getOrDefault(String key) { return getOrDefault(key, key); }
    public String getOrDefault(String key, String fallback) { return strings.getOrDefault(key, fallback); }
    public boolean has(String key) { return strings.containsKey(key); }
}
