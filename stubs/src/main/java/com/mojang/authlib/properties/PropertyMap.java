// Stand-in for authlib's PropertyMap: a multimap from property name to properties.
package com.mojang.authlib.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PropertyMap {
    private final Map<String, List<Property>> map = new LinkedHashMap<>();

    public boolean put(String key, Property value) {
        return map.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    public void putAll(PropertyMap other) {
        other.map.forEach((k, v) -> v.forEach(p -> put(k, p)));
    }

    /**
     * Unknown keys give a fixed empty list here; Guava's multimap returns a view that accepts
     * adds.
     */
    public Collection<Property> get(String key) { return map.getOrDefault(key, List.of()); }

    public Collection<Property> values() {
        List<Property> all = new ArrayList<>();
        map.values().forEach(all::addAll);
        return all;
    }

    public int size() { return values().size(); }
}
