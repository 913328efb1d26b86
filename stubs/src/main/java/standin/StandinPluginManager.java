// Stand-in server's plug-in manager: loads plug-in jars through plugin.yml, registers their
// listeners and fires events in priority order; also its services and plugin channels.
package standin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.jar.JarFile;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.yaml.snakeyaml.Yaml;

/**
 * One object acts as plug-in manager, services manager and messenger: load reads plugin.yml, add
 * registers commands and permission defaults, registerEvents collects annotated methods for
 * callEvent to sort by priority, and disablePlugin drops a plug-in's tasks, handlers, services and
 * channels.
 */
public class StandinPluginManager implements PluginManager, ServicesManager, Messenger {
    private final StandinServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final List<RegisteredServiceProvider<?>> services = new CopyOnWriteArrayList<>();
    final Map<String, PluginMessageListener> channels = new LinkedHashMap<>();
    /** Permission defaults from the plug-ins' plugin.yml: true, false, op or "not op". */
    final Map<String, String> permissionDefaults = new LinkedHashMap<>();

    record Handler(Listener listener, Plugin plugin, Method method, Class<?> type, EventHandler meta) {
    }

    StandinPluginManager(StandinServer server) {
        this.server = server;
    }

    /** Loads a plug-in jar: its plugin.yml, main class, commands and permissions. */
    @SuppressWarnings("unchecked")
    public JavaPlugin load(File jar) throws Exception {
        Map<String, Object> yaml;
        try (JarFile jf = new JarFile(jar); InputStream in = jf.getInputStream(jf.getEntry("plugin.yml"))) {
            yaml = new Yaml().load(in);
        }
        PluginDescriptionFile description = new PluginDescriptionFile(yaml);
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        return add(plugin, description, new File(jar.getParentFile(), description.getName()), jar, loader);
    }

    /** Adds a plug-in object, as load does once its class is found. */
    public JavaPlugin add(JavaPlugin plugin, PluginDescriptionFile description, File dataFolder, File jar, ClassLoader loader) {
        plugin.init(description, dataFolder, jar, loader);
        plugins.put(description.getName(), plugin);
        String prefix = description.getName().toLowerCase(Locale.ROOT);
        for (Map.Entry<String, Map<String, Object>> e : description.getCommands().entrySet()) {
            PluginCommand cmd = new PluginCommand(e.getKey(), plugin);
            Map<String, Object> props = e.getValue() == null ? Map.of() : e.getValue();
            if (props.get("aliases") instanceof List<?> list) cmd.setAliases(list.stream().map(String::valueOf).toList());
            else if (props.get("aliases") != null) cmd.setAliases(List.of(String.valueOf(props.get("aliases"))));
            if (props.get("usage") != null) cmd.setUsage(String.valueOf(props.get("usage")));
            if (props.get("description") != null) cmd.setDescription(String.valueOf(props.get("description")));
            if (props.get("permission") != null) cmd.setPermission(String.valueOf(props.get("permission")));
            server.getCommandMap().register(prefix, cmd);
        }
        for (Map.Entry<String, Map<String, Object>> e : description.getPermissions().entrySet()) {
            Object def = e.getValue() == null ? null : e.getValue().get("default");
            // A permission that gives no default always gets op here, whereas Bukkit would use the
            // plugin.yml default-permission setting when one is present.
            permissionDefaults.put(e.getKey(), def == null ? "op" : String.valueOf(def).toLowerCase(Locale.ROOT));
        }
        return plugin;
    }

    public void enable(Plugin plugin) {
        try {
            Bukkit.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable t) {
            Bukkit.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), t);
            disablePlugin(plugin);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (plugin instanceof JavaPlugin jp && jp.isEnabled()) {
            Bukkit.getLogger().info("Disabling " + plugin.getName());
            try {
                jp.setEnabled(false);
            } catch (Throwable t) {
                Bukkit.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
            }
        }
        server.getScheduler().cancelTasks(plugin);
        handlers.removeIf(h -> h.plugin == plugin);
        unregisterAll(plugin);
        channels.entrySet().removeIf(e -> e.getKey().startsWith(plugin.getName() + "|"));
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin p = plugins.get(name);
        return p != null && p.isEnabled();
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                EventHandler meta = m.getAnnotation(EventHandler.class);
                if (meta == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
                m.setAccessible(true);
                handlers.add(new Handler(listener, plugin, m, m.getParameterTypes()[0], meta));
            }
        }
    }

    @Override
    public void unregisterEvents(Listener listener) {
        handlers.removeIf(h -> h.listener == listener);
    }

    @Override
    public void callEvent(Event event) {
        List<Handler> matching = new ArrayList<>();
        for (Handler h : handlers) if (h.type.isInstance(event) && h.plugin.isEnabled()) matching.add(h);
        matching.sort(Comparator.comparing(h -> h.meta.priority()));
        for (Handler h : matching) {
            if (h.meta.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (Throwable t) {
                Throwable cause = t instanceof java.lang.reflect.InvocationTargetException ite ? ite.getCause() : t;
                Bukkit.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + h.plugin.getName(), cause);
            }
        }
    }

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        services.add(new RegisteredServiceProvider<>(service, provider, plugin, priority));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        RegisteredServiceProvider<T> best = null;
        for (RegisteredServiceProvider<?> r : services) {
            if (r.getService() == service && (best == null || r.getPriority().compareTo(best.getPriority()) > 0)) {
                best = (RegisteredServiceProvider<T>) r;
            }
        }
        return best;
    }

    @Override
    public <T> T load(Class<T> service) {
        RegisteredServiceProvider<T> r = getRegistration(service);
        return r == null ? null : r.getProvider();
    }

    @Override
    public void unregisterAll(Plugin plugin) {
        services.removeIf(r -> r.getPlugin() == plugin);
    }

    @Override
    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        channels.put(plugin.getName() + "|" + channel, listener);
    }

}
