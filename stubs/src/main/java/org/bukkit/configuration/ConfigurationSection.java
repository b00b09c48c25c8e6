// Stand-in for the Bukkit server API: a section of a YAML configuration, its values read and set by dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public class ConfigurationSection {

    private final Map<String, Object> values;

    public ConfigurationSection(Map<String, Object> values) {
        this.values = values;
    }

    private Object get(String path) {
        Object value = values;
        for (String key : path.split("\\.")) {
            if (!(value instanceof Map)) return null;
            value = ((Map<String, Object>) value).get(key);
        }
        return value;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number value ? value.intValue() : def;
    }

    public List<?> getList(String path) {
        return get(path) instanceof List<?> value ? value : null;
    }

    public List<String> getStringList(String path) {
        List<String> strings = new ArrayList<>();
        if (get(path) instanceof List<?> value) {
            for (Object item : value) if (item != null) strings.add(item.toString());
        }
        return strings;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> value ? new ConfigurationSection((Map<String, Object>) value) : null;
    }

    public Set<String> getKeys(boolean deep) {
        // Gives top-level keys only, whatever deep is, unlike Bukkit, where true adds nested keys
        // as dotted paths.
        return new LinkedHashSet<>(values.keySet());
    }

    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> section = values;
        for (int i = 0; i < keys.length - 1; i++) {
            section = (Map<String, Object>) section.computeIfAbsent(keys[i], k -> new LinkedHashMap<>());
        }
        // Null is stored under the key, unlike Bukkit, which removes the key.
        section.put(keys[keys.length - 1], value);
    }
}
