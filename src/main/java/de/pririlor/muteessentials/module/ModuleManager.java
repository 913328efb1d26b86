/*
 * Holds the fixed set of modules keyed by name and turns them on and off. The constructor
 * registers four modules. enableAll consults the plugin config for each one, and enableModule and
 * disableModule skip modules that are already in the requested state. Because the map keeps
 * insertion order, modules are enabled and disabled in the order they were registered.
 */
package de.pririlor.muteessentials.module;

import de.pririlor.muteessentials.MuteEssentials;
import de.pririlor.muteessentials.module.antivpn.AntiVpnModule;
import de.pririlor.muteessentials.module.auction.AuctionModule;
import de.pririlor.muteessentials.module.blocklog.BlockLogModule;
import de.pririlor.muteessentials.module.chestlock.ChestLockModule;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ModuleManager {

    /**
     * Registering a name that is already present replaces the module but keeps its original
     * position in iteration order.
     */
    private final Map<String, Module> modules = new LinkedHashMap<>();
    private final MuteEssentials plugin;

    public ModuleManager(MuteEssentials plugin) {
        this.plugin = plugin;

        //Register all modules here
        registerModule(new BlockLogModule(plugin));
        registerModule(new ChestLockModule(plugin));
        registerModule(new AuctionModule(plugin));
        registerModule(new AntiVpnModule(plugin));
    }

    public void enableAll() {
        for (Module module : modules.values()) {
            // For a module named X the key is Modules.X.Enabled, and a missing key counts as
            // disabled.
            boolean enabled = plugin.getConfig().getBoolean("Modules." + module.getName() + ".Enabled", false);
            if (enabled) {
                enableModule(module.getName());
            }
        }
    }

    public void disableAll() {
        for (Module module : modules.values()) {
            if (module.isEnabled()) {
                disableModule(module.getName());
            }
        }
    }

    public Module getModule(String name) {
        return modules.get(name);
    }

    public Collection<Module> getModules() {
        // Returns a live view, so later registrations appear in it.
        return modules.values();
    }

    public void registerModule(Module module) {
        modules.put(module.getName(), module);
    }

    public void enableModule(String name) {
        Module module = modules.get(name);
        if (module != null && !module.isEnabled()) {
            // The flag is set before onEnable so the module can clear it to signal failure, which
            // is checked right after. If onEnable throws, the flag stays true.
            module.enabled = true;
            module.onEnable();
            if (module.isEnabled()) {
                plugin.getLogger().info("Module '" + name + "' enabled.");
            } else {
                plugin.getLogger().warning("Module '" + name + "' did not start.");
            }
        }
    }

    public void disableModule(String name) {
        Module module = modules.get(name);
        if (module != null && module.isEnabled()) {
            // onDisable runs while the flag is still true. The flag is cleared only after
            // onDisable returns normally.
            module.onDisable();
            module.enabled = false;
            plugin.getLogger().info("Module '" + name + "' disabled.");
        }
    }
}
