// Stand-in for Bukkit's PluginDescriptionFile: the parsed plugin.yml.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PluginDescriptionFile {
    private final Map<String, Object> yaml;

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(Map<String, Object> yaml) {
        this.yaml = yaml == null ? new LinkedHashMap<>() : yaml;
    }

    public String getName() {
        // A plugin.yml with no name gives the text "null" here, while Bukkit refuses such a file
        // when it parses it.
        return String.valueOf(yaml.get("name"));
    }

    public String getVersion() {
        return String.valueOf(yaml.getOrDefault("version", ""));
    }

    public String getMain() {
        return String.valueOf(yaml.get("main"));
    }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        Object commands = yaml.get("commands");
        return commands instanceof Map ? (Map<String, Map<String, Object>>) commands : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getPermissions() {
        Object perms = yaml.get("permissions");
        return perms instanceof Map ? (Map<String, Map<String, Object>>) perms : new LinkedHashMap<>();
    }

}
