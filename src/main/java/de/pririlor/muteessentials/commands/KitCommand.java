/*
 * Lists the kits defined under the Kits config section, or gives one kit's items to the player who
 * runs the command. onCommand matches the typed name against the config keys and checks the kit's
 * permission through getKitPermission. It then checks the cooldown against the last claim time
 * kept in plugin storage and stores the new claim time. Only after that does it build each item
 * with buildItem and applyEnchantment. getClaimableKits feeds both the no-argument listing and tab
 * completion, so both filter kits by permission alone and not by cooldown.
 */
package de.pririlor.muteessentials.commands;

import de.pririlor.muteessentials.MuteEssentials;
import de.pririlor.muteessentials.utils.MessageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class KitCommand implements CommandExecutor, TabCompleter {

    private final MuteEssentials plugin;

    public KitCommand(MuteEssentials plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        MessageManager messages = plugin.getMessages();

        if (!(sender instanceof Player player)) {
            sender.sendMessage(messages.getWithPrefix("General.OnlyPlayers"));
            return true;
        }

        // With no argument the command only lists the kits the player has permission for, so a
        // listed kit may still be refused on claim because of its cooldown.
        if (args.length == 0) {
            List<String> kits = getClaimableKits(player);
            if (kits.isEmpty()) {
                player.sendMessage(messages.getWithPrefix("Kits.NoKits", player));
                return true;
            }

            player.sendMessage(messages.getWithPrefix("Kits.ListHeader", player));
            for (String kit : kits) {
                player.sendMessage(messages.get("Kits.ListEntry", player).replace("%KIT%", kit));
            }
            return true;
        }

        // Names match ignoring case, so STARTER finds the key Starter; the config's own spelling
        // is used from here on.
        String kitName = resolveKitName(args[0]);
        if (kitName == null) {
            player.sendMessage(messages.getWithPrefix("Kits.NotFound", player).replace("%KIT%", args[0]));
            return true;
        }

        // A matching key whose value is not a section, such as a plain string, is reported as not
        // found.
        ConfigurationSection kit = plugin.getConfig().getConfigurationSection("Kits." + kitName);
        if (kit == null) {
            player.sendMessage(messages.getWithPrefix("Kits.NotFound", player).replace("%KIT%", args[0]));
            return true;
        }

        if (!player.hasPermission(getKitPermission(kitName, kit))) {
            player.sendMessage(messages.getWithPrefix("Kits.NoPermission", player));
            return true;
        }

        // The key is lower-cased, so a claim is tracked the same way however the kit is cased in
        // config.
        String storageKey = kitName.toLowerCase(Locale.ROOT);
        // Cooldown is in seconds. -1 allows a single claim ever and a positive value sets the wait
        // between claims. 0, the default, or any other negative value means no limit, because
        // neither check below matches.
        int cooldown = kit.getInt("Cooldown", 0);
        long lastClaim = plugin.getStorage().getKitLastClaim(player.getUniqueId(), storageKey);

        // A stored time of 0 or less counts as never claimed, so a first claim passes both checks.
        if (cooldown == -1 && lastClaim > 0) {
            player.sendMessage(messages.getWithPrefix("Kits.OnlyOnce", player));
            return true;
        }

        if (cooldown > 0 && lastClaim > 0) {
            // The long multiplier keeps seconds times 1000 from overflowing int; a cooldown of
            // 3600 with a claim 3599.5 s ago leaves 500 ms.
            long remainingMs = (lastClaim + (cooldown * 1000L)) - System.currentTimeMillis();
            if (remainingMs > 0) {
                // Adding 999 before dividing rounds up, so 500 ms shows as 1 second and 1500 ms as
                // 2, never 0 while time remains.
                String time = messages.formatDuration((remainingMs + 999L) / 1000L, player);
                player.sendMessage(messages.getWithPrefix("Kits.Cooldown", player).replace("%TIME%", time));
                return true;
            }
        }

        // The claim is recorded before any item is given, and if storing fails the player gets
        // nothing, so items are never handed out without a recorded claim.
        if (!plugin.getStorage().setKitLastClaim(player.getUniqueId(), storageKey, System.currentTimeMillis())) {
            player.sendMessage(messages.getWithPrefix("Kits.StorageError", player));
            return true;
        }

        giveKitItems(player, kit);
        player.sendMessage(messages.getWithPrefix("Kits.Claimed", player).replace("%KIT%", kitName));
        return true;
    }

    /**
     * Adds the Items entries in list order and skips entries that buildItem rejects. Whatever does
     * not fit in the inventory is dropped at the player's location.
     */
    private void giveKitItems(Player player, ConfigurationSection kit) {
        for (Map<?, ?> itemMap : kit.getMapList("Items")) {
            ItemStack item = buildItem(itemMap);
            if (item == null) continue;

            Map<Integer, ItemStack> overflow = player.getInventory().addItem(item);
            for (ItemStack leftover : overflow.values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), leftover);
            }
        }
    }

    /**
     * Returns null when material is missing or not matched by Material.matchMaterial; name, lore
     * and enchantments are optional.
     */
    private ItemStack buildItem(Map<?, ?> itemMap) {
        Object materialName = itemMap.get("material");
        if (materialName == null) return null;

        Material material = Material.matchMaterial(String.valueOf(materialName));
        if (material == null) return null;

        int amount = 1;
        Object amountValue = itemMap.get("amount");
        if (amountValue instanceof Number number) {
            // Non-numeric amounts keep 1, and numbers are truncated and then raised to at least 1,
            // so 0 gives 1 and 2.9 gives 2.
            amount = Math.max(1, number.intValue());
        }

        ItemStack item = new ItemStack(material, amount);
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            Object name = itemMap.get("name");
            if (name != null) {
                // Every ampersand becomes a section sign, so &a in config becomes a legacy color
                // code.
                meta.setDisplayName(String.valueOf(name).replace("&", "§"));
            }

            Object lore = itemMap.get("lore");
            // Lore is applied only when it is given as a list, and a single string is ignored.
            if (lore instanceof List<?> loreList) {
                List<String> colored = new ArrayList<>();
                for (Object line : loreList) {
                    colored.add(String.valueOf(line).replace("&", "§"));
                }
                meta.setLore(colored);
            }
            item.setItemMeta(meta);
        }

        Object enchantments = itemMap.get("enchantments");
        if (enchantments instanceof List<?> enchantList) {
            for (Object entry : enchantList) {
                applyEnchantment(item, String.valueOf(entry));
            }
        }

        return item;
    }

    /**
     * Parses entries such as sharpness:5 into the minecraft-namespace key sharpness at level 5.
     * Text after a second colon is ignored.
     */
    private void applyEnchantment(ItemStack item, String entry) {
        String[] parts = entry.split(":");
        // An entry made only of colons splits into zero parts; it is skipped, like a blank name.
        if (parts.length == 0 || parts[0].isBlank()) return;

        Enchantment enchantment;
        try {
            enchantment = Registry.ENCHANTMENT.get(NamespacedKey.minecraft(parts[0].trim().toLowerCase(Locale.ROOT)));
        } catch (IllegalArgumentException invalidKey) {
            return;
        }

        if (enchantment == null) return;

        int level = 1;
        if (parts.length > 1) {
            try {
                // A level that is not a whole number keeps 1, so sharpness:abc gives level 1.
                level = Integer.parseInt(parts[1].trim());
            } catch (NumberFormatException ignored) {
            }
        }

        // The unsafe variant skips the level and item-type checks, so the level is applied as
        // written.
        item.addUnsafeEnchantment(enchantment, level);
    }

    /**
     * Returns the first key equal to the input ignoring case, or null when there is no Kits
     * section or no key matches.
     */
    private String resolveKitName(String input) {
        ConfigurationSection kits = plugin.getConfig().getConfigurationSection("Kits");
        if (kits == null) return null;

        for (String key : kits.getKeys(false)) {
            if (key.equalsIgnoreCase(input)) {
                return key;
            }
        }
        return null;
    }

    /**
     * An explicit Permission entry wins. Otherwise the node is muteessentials.kit. followed by the
     * lower-cased name, for example muteessentials.kit.starter.
     */
    private String getKitPermission(String kitName, ConfigurationSection kit) {
        return kit.getString("Permission", "muteessentials.kit." + kitName.toLowerCase(Locale.ROOT));
    }

    private List<String> getClaimableKits(Player player) {
        List<String> result = new ArrayList<>();
        FileConfiguration config = plugin.getConfig();
        ConfigurationSection kits = config.getConfigurationSection("Kits");
        if (kits == null) return result;

        for (String key : kits.getKeys(false)) {
            ConfigurationSection kit = kits.getConfigurationSection(key);
            if (kit == null) continue;

            if (player.hasPermission(getKitPermission(key, kit))) {
                result.add(key);
            }
        }
        return result;
    }

    @Nullable
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Returning null leaves completion to Bukkit's default, which suggests online player
        // names.
        if (!(sender instanceof Player player)) return null;

        // Only the first argument is completed, by a prefix match that ignores case; later
        // arguments get no suggestions.
        if (args.length == 1) {
            return getClaimableKits(player).stream()
                    .filter(kit -> kit.toLowerCase(Locale.ROOT).startsWith(args[0].toLowerCase(Locale.ROOT)))
                    .collect(Collectors.toList());
        }
        return new ArrayList<>();
    }
}
