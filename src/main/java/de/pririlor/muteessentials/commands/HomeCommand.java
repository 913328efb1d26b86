/*
 * Manages per-player saved homes: creating, deleting, listing and teleporting to them, plus
 * reloading the data file. Homes live in the plugin's data configuration under
 * Homes.<uuid>.<name>, as world, x, y, z, yaw and pitch values, and every change is saved straight
 * away. A teleport goes through teleport(), which either hands the move to the plugin's warmup
 * manager with success and cancel callbacks or performs it at once. In both cases the cooldown map
 * is updated only once the player has actually moved. The class is also a listener, so a player's
 * cooldown entry can be dropped when they leave.
 */
package de.pririlor.muteessentials.commands;

import de.pririlor.muteessentials.MuteEssentials;
import de.pririlor.muteessentials.utils.MessageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HomeCommand implements CommandExecutor, TabCompleter, Listener {

    private final MuteEssentials plugin;
    /**
     * Maps a player's UUID to the System.currentTimeMillis() instant from which their next home
     * teleport is allowed. Entries are written after each completed teleport and removed on quit.
     */
    private HashMap<UUID, Long>teleportCooldowns;

    public HomeCommand(MuteEssentials plugin){
        this.plugin = plugin;
        this.teleportCooldowns = new HashMap<>();
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Removing the entry on quit means a player who rejoins has no cooldown left.
        teleportCooldowns.remove(e.getPlayer().getUniqueId());
    }

    /**
     * Answers from the warmup manager alone; the teleportCooldowns map plays no part in this
     * check.
     */
    public boolean hasPendingTeleport(UUID uuid) {
        // Pending teleports are tracked by the central warmup manager
        return plugin.getWarmups().hasPending(uuid);
    }


    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        MessageManager messages = plugin.getMessages();
        FileConfiguration config = plugin.getConfig();
        FileConfiguration data  = plugin.getDataManager().getData();
        if (sender instanceof Player) {
            if (!sender.hasPermission(config.getString("Home.Permission", "muteessentials.home"))) {
                sender.sendMessage(messages.getWithPrefix("General.NoPermission", (Player) sender));
                return true;
            }
            // The current home count comes from the player's section, or is 0 when they have none
            // yet. The create branch compares it against the MaxHomes limit.
            ConfigurationSection homesSection = data.getConfigurationSection("Homes." + ((Player) sender).getUniqueId().toString());
            Integer homesSize;
            if (homesSection != null) {
                homesSize = homesSection.getKeys(false).size();
            } else {
                homesSize = 0;
            }
            String homeName;
            String homePath = null;
            // homePath is prepared whenever a second argument is given. delete and tp rely on it,
            // and each checks args.length == 2 first, so it is never null where they use it.
            if (args.length == 2) {
                homeName = args[1].toLowerCase();
                homePath = "Homes." + ((Player)sender).getUniqueId().toString() + "." + homeName;
            }
            // Usage text in every branch is fetched with messages.get rather than getWithPrefix.
            if (args.length < 1) {
                sender.sendMessage(messages.get("HomeSystem.Usage", (Player) sender));
                return true;
            } else {
                switch (args[0].toLowerCase()) {
                    case "create":
                        if (args.length == 2) {
                            homeName = args[1].toLowerCase();
                            homePath = "Homes." + ((Player)sender).getUniqueId().toString() + "." + homeName;
                            // Names are lowercased before the pattern check, so 1 to 16 letters,
                            // digits and underscores are accepted in any case as typed. For
                            // example, 'My_Home' becomes 'my_home', while 'my-home' or a
                            // 17-character name is refused.
                            if (!homeName.matches("^[a-z0-9_]{1,16}$")) {
                                sender.sendMessage(messages.getWithPrefix("HomeSystem.InvalidHomeName", (Player) sender));
                                ((Player)sender).playSound((Player) sender, Sound.BLOCK_NOTE_BLOCK_IRON_XYLOPHONE, 100, 0);
                                return true;
                            }
                            if (!data.isSet(homePath)) {
                                // Creation is allowed while the count is below Home.MaxHomes
                                // (default 5), or with the .ignoreMaxHomes node. With 5 existing
                                // homes and the default limit, 5 >= 5 refuses the new home and
                                // EnoughHomes reports 5.
                                if (!(homesSize >= config.getInt("Home.MaxHomes", 5)) || sender.hasPermission(config.getString("Home.Permission", "muteessentials.home") + ".ignoreMaxHomes")) {
                                    sender.sendMessage(messages.getWithPrefix("HomeSystem.HomeCreated", (Player) sender));
                                    ((Player)sender).playSound((Player) sender, Sound.ENTITY_PLAYER_LEVELUP, 100, 1);
                                    // Position and rotation are stored as separate values under
                                    // the home path, and teleport() reads them back to rebuild the
                                    // Location.
                                    data.set(homePath + ".world", ((Player)sender).getWorld().getName());
                                    data.set(homePath + ".x", ((Player)sender).getLocation().getX());
                                    data.set(homePath + ".y", ((Player)sender).getLocation().getY());
                                    data.set(homePath + ".z", ((Player)sender).getLocation().getZ());
                                    data.set(homePath + ".yaw", ((Player)sender).getLocation().getYaw());
                                    data.set(homePath + ".pitch", ((Player)sender).getLocation().getPitch());
                                    // Saved immediately so the new home is already written to the
                                    // data file.
                                    plugin.getDataManager().save();
                                    return true;
                                } else {
                                    sender.sendMessage(messages.getWithPrefix("HomeSystem.EnoughHomes", (Player) sender).replace("%HOMES%", String.valueOf(homesSize)));
                                    ((Player)sender).playSound((Player) sender, Sound.BLOCK_NOTE_BLOCK_IRON_XYLOPHONE, 100, 0);
                                    return true;
                                }
                            } else {
                                sender.sendMessage(messages.getWithPrefix("HomeSystem.HomeAlreadyExist", (Player) sender));
                                ((Player)sender).playSound((Player) sender, Sound.BLOCK_NOTE_BLOCK_IRON_XYLOPHONE, 100, 0);
                                return true;
                            }
                        } else {
                            sender.sendMessage(messages.get("HomeSystem.Usage", (Player) sender));
                        }
                        break;
                    case "delete":
                        if (args.length == 2) {
                            if (data.isSet(homePath)) {
                                ((Player)sender).playSound((Player) sender, Sound.ENTITY_PLAYER_LEVELUP, 100, 1);
                                sender.sendMessage(messages.getWithPrefix("HomeSystem.HomeDeleted", (Player) sender));
                                // Nulling the home path removes all six stored values at once.
                                data.set(homePath, null);
                                plugin.getDataManager().save();
                                return true;
                            } else {
                                sender.sendMessage(messages.getWithPrefix("HomeSystem.HomeNotFound", (Player) sender));
                                ((Player)sender).playSound((Player) sender, Sound.BLOCK_NOTE_BLOCK_IRON_XYLOPHONE, 100, 0);
                                return true;
                            }
                        } else {
                            sender.sendMessage(messages.get("HomeSystem.Usage", (Player) sender));
                        }
                        break;
                    case "list":
                        String homesBasePath = "Homes." + ((Player) sender).getUniqueId().toString();
                        // list does not use homePath; it reads the second argument as a page
                        // number instead.
                        ConfigurationSection sect = data.getConfigurationSection(homesBasePath);
                        if (sect != null && !sect.getKeys(false).isEmpty()) {
                            ArrayList<String> homes = new ArrayList<>(sect.getKeys(false));
                            int perPage = 10;
                            int total = homes.size();
                            // Each page holds 10 names. For example, 23 homes give ceil(2.3) = 3
                            // pages, and a requested page 5 is clamped to 3, showing indices 20 to
                            // 22.
                            int totalPages = Math.max(1, (int)Math.ceil(total / (double)perPage));
                            int page = 1;
                            if (args.length >= 2) {
                                // A non-numeric page argument is ignored and page 1 is shown, and
                                // values below 1 are clamped to 1.
                                try { page = Math.max(1, Math.min(totalPages, Integer.parseInt(args[1]))); }
                                catch (NumberFormatException ignored) {}
                            }
                            int from = (page - 1) * perPage;
                            int to = Math.min(total, from + perPage);
                            // from is always below total here, because page is clamped to
                            // totalPages and the list is non-empty, so subList stays in range.
                            List<String> slice = homes.subList(from, to);
                            // The names on the page are joined by the HomeSystem.Split text, and
                            // the resulting line fills %HOMES%, %PAGE% and %TOTAL%.
                            String split = messages.get("HomeSystem.Split", (Player) sender);
                            String joined = String.join(split, slice);

                            String line = messages.getWithPrefix("HomeSystem.ListHomes", (Player) sender)
                                    .replace("%HOMES%", joined)
                                    .replace("%PAGE%", String.valueOf(page))
                                    .replace("%TOTAL%", String.valueOf(totalPages));
                            sender.sendMessage(line);
                            return true;
                        } else {
                            sender.sendMessage(messages.getWithPrefix("HomeSystem.NoHomes", (Player) sender));
                            ((Player)sender).playSound((Player) sender, Sound.BLOCK_NOTE_BLOCK_IRON_XYLOPHONE, 100, 0);
                            return true;
                        }

                    case "tp":
                        if (args.length == 2) {
                            if (data.isSet(homePath)) {
                                UUID playerUUID = ((Player)sender).getUniqueId();
                                // The cooldown is skipped with the .ignoreCooldown node, and a
                                // player with no entry goes straight to teleport.
                                if (teleportCooldowns.containsKey(playerUUID) && !sender.hasPermission(config.getString("Home.Permission", "muteessentials.home") + ".ignoreCooldown")) {
                                    // Integer division truncates the remaining time. 2,500 ms left
                                    // shows as 2 seconds, while 800 ms left gives 0, which lets
                                    // the teleport through.
                                    long timeLeft = (teleportCooldowns.get(playerUUID) - System.currentTimeMillis()) / 1000;
                                    if (timeLeft > 0) {
                                        sender.sendMessage(messages.getWithPrefix("HomeSystem.TeleportCooldown", (Player) sender).replace("%SECONDS%", String.valueOf(timeLeft)));
                                        ((Player)sender).playSound(((Player)sender).getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1, 0.5F);
                                        return true;
                                    }
                                }
                                teleport((Player)sender, homePath);
                                return true;
                            } else {
                                sender.sendMessage(messages.getWithPrefix("HomeSystem.HomeNotFound", (Player) sender));
                                ((Player)sender).playSound((Player) sender, Sound.BLOCK_NOTE_BLOCK_IRON_XYLOPHONE, 100, 0);
                                return true;
                            }
                        } else {
                            sender.sendMessage(messages.get("HomeSystem.Usage", (Player) sender));
                        }
                        break;
                    case "reload":
                        // reload needs the .reload node, whereas the other subcommands need only
                        // the base Home.Permission checked at the top.
                        if (sender.hasPermission(config.getString("Home.Permission", "muteessentials.home") + ".reload")) {
                            plugin.getDataManager().reload();
                            sender.sendMessage(messages.getWithPrefix("HomeSystem.ReloadSuccess", (Player) sender));
                            ((Player)sender).playSound((Player) sender, Sound.ENTITY_PLAYER_LEVELUP, 100, 0);
                        } else {
                            sender.sendMessage(messages.getWithPrefix("General.NoPermission", (Player) sender));
                            return true;
                        }
                        break;
                    default:
                        sender.sendMessage(messages.get("HomeSystem.Usage", (Player) sender));
                        return true;
                }
            }
        } else {
            sender.sendMessage(messages.getWithPrefix("HomeSystem.ConsoleInfo"));
            return true;
        }
        return true;
    }

    private void teleport(Player player, String homePath) {
        FileConfiguration config = plugin.getConfig();
        FileConfiguration data  = plugin.getDataManager().getData();
        MessageManager messages = plugin.getMessages();

        // A countdown of 0 or less makes the teleport immediate for everyone.
        Integer teleportCountdown = config.getInt("Home.TeleportCountdown", 3);

        Location homeLocation;
        try {
            // Any exception while reading the stored values or building the Location is logged at
            // SEVERE and reported to the player as LoadingHomeError.
            World w = Bukkit.getWorld(data.getString(homePath + ".world"));
            homeLocation = new Location(w,
                    data.getDouble(homePath + ".x"),
                    data.getDouble(homePath + ".y"),
                    data.getDouble(homePath + ".z"),
                    (float) data.getDouble(homePath + ".yaw"),
                    (float) data.getDouble(homePath + ".pitch"));
            // If no world is loaded under the stored name, the world is null; this is reported as
            // WorldNotExist and the player is not moved.
            if (homeLocation.getWorld() == null) {
                player.sendMessage(messages.getWithPrefix("HomeSystem.WorldNotExist", player));
                return;
            }
        } catch (Exception ex) {
            player.sendMessage(messages.getWithPrefix("HomeSystem.LoadingHomeError", player));
            plugin.getLogger().log(Level.SEVERE, "Failed to load home for " + player.getName(), ex);
            return;
        }
        // Multiplying by 1000L does the arithmetic in long, turning the default 3 seconds into
        // 3000 ms.
        final long cdMs = config.getInt("Home.TeleportCooldown", 3) * 1000L;

        // Players with the .ignoreTeleportCountdown node skip the warmup, just as when the
        // countdown is zero.
        if (teleportCountdown > 0 && !player.hasPermission(config.getString("Home.Permission","muteessentials.home") + ".ignoreTeleportCountdown")) {
            // The warmup manager runs one of the two callbacks later. The cooldown is set only in
            // onSuccess, so a cancelled countdown leaves no cooldown behind.
            plugin.getWarmups().start(
                    player,
                    teleportCountdown,
                    () -> { // onSuccess
                        player.teleport(homeLocation);
                        teleportCooldowns.put(player.getUniqueId(), System.currentTimeMillis() + cdMs);

                        // Location.add changes homeLocation itself. The teleport above used the
                        // stored point, while these particles and the sound use the point one
                        // block higher.
                        player.getWorld().spawnParticle(Particle.PORTAL, homeLocation.add(0, 1, 0), 50, 0.5, 1, 0.5, 0.1);
                        player.getWorld().spawnParticle(Particle.REVERSE_PORTAL, homeLocation, 30, 0.5, 1, 0.5, 0.05);
                        player.playSound(homeLocation, Sound.ENTITY_ENDERMAN_TELEPORT, 1, 1.2f);

                        player.sendMessage(messages.getWithPrefix("HomeSystem.TeleportSuccess", player));
                    },
                    () -> { // onCancel
                        player.sendMessage(messages.getWithPrefix("HomeSystem.TeleportCancelled", player));
                    }
            );
            // Returning here keeps the immediate teleport below from also running.
            return;
        }

        // The immediate path does the same teleport and cooldown as the warmup success callback,
        // but plays a plain sound at the player instead of the particles.
        player.teleport(homeLocation);
        teleportCooldowns.put(player.getUniqueId(), System.currentTimeMillis() + cdMs);
        player.sendMessage(messages.getWithPrefix("HomeSystem.TeleportSuccess", player));
        player.playSound(player, Sound.ENTITY_ENDERMAN_TELEPORT, 100, 1);
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        if (sender instanceof Player) {
            FileConfiguration data = plugin.getDataManager().getData();
            ArrayList<String> list = new ArrayList<>();
            String homePath = "Homes." + ((Player)sender).getUniqueId().toString();
            if (args.length == 1) {
                String partial = args[0].toLowerCase();
                // Subcommands are matched by prefix, and reload is offered only to holders of the
                // .reload node.
                for (String sub : new String[]{"create","delete","tp","list","reload"}) {
                    if (sub.startsWith(partial)) {
                        if (!sub.equals("reload") || sender.hasPermission(plugin.getConfig().getString("Home.Permission","muteessentials.home") + ".reload")) {
                            list.add(sub);
                        }
                    }
                }
            }
            if (args.length == 2) {
                switch (args[0].toLowerCase()) {
                    case "delete":
                    case "tp":
                        // For delete and tp, every stored home name is offered without filtering
                        // by what has been typed. Other subcommands get no second-argument
                        // suggestions.
                        ConfigurationSection homeSection = data.getConfigurationSection(homePath);
                        if (homeSection != null) {
                            for (String key : homeSection.getKeys(false)) {
                                list.add(key);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
            return list;
        }
        // Non-player senders get null, leaving completion to Bukkit's default.
        return null;
    }
}
