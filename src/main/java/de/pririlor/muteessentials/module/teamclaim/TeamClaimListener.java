package de.pririlor.muteessentials.module.teamclaim;

import de.pririlor.muteessentials.MuteEssentials;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * The claim wand (left-click a block = corner 1, right-click = corner 2; /team claim turns the
 * selection into a claim) and the build protection inside claims: only members and trusted
 * players of the owning clan may break, place or use blocks there.
 */
public class TeamClaimListener implements Listener {

    /**
     * The wand is recognised by this marker in its data container, not by its name, because the
     * name is translated for each player. Set once the listener exists.
     */
    private static NamespacedKey wandKey;
    private static MuteEssentials instance;

    private final MuteEssentials plugin;
    private final TeamClaimManager manager;

    /** Player UUID → {corner 1, corner 2}; either may still be null. */
    private final Map<UUID, Location[]> selections = new ConcurrentHashMap<>();

    public TeamClaimListener(MuteEssentials plugin, TeamClaimManager manager) {
        this.plugin = plugin;
        this.manager = manager;
        instance = plugin;
        wandKey = new NamespacedKey(plugin, "claim_wand");
    }

    /** False for null, air and every item without the wand marker. */
    public static boolean isWand(ItemStack item) {
        if (item == null || item.getType() == Material.AIR || wandKey == null || !item.hasItemMeta()) return false;
        return item.getItemMeta().getPersistentDataContainer().has(wandKey, PersistentDataType.BYTE);
    }

    /** A golden axe named and described in the player's language, carrying the wand marker. */
    public static ItemStack createWand(Player player) {
        ItemStack wand = new ItemStack(Material.GOLDEN_AXE);
        ItemMeta meta = wand.getItemMeta();
        meta.setDisplayName(instance.getMessages().get("GUI.TeamWandBtn", player));
        meta.setLore(List.of(instance.getMessages().get("TeamClaim.WandLore1", player),
                instance.getMessages().get("TeamClaim.WandLore2", player)));
        meta.getPersistentDataContainer().set(wandKey, PersistentDataType.BYTE, (byte) 1);
        wand.setItemMeta(meta);
        return wand;
    }

    /** Corner 1 of the player's selection, or null. */
    public Location getPos1(UUID uuid) {
        Location[] sel = selections.get(uuid);
        return sel != null ? sel[0] : null;
    }

    /** Corner 2 of the player's selection, or null. */
    public Location getPos2(UUID uuid) {
        Location[] sel = selections.get(uuid);
        return sel != null ? sel[1] : null;
    }

    /** Forgets the selection and stops its outline. */
    public void clearSelection(Player player) {
        selections.remove(player.getUniqueId());
        ClaimFlagListener.stopParticles(player);
    }

    // =========================================================
    // WAND
    // =========================================================

    /**
     * Runs before the protection handlers and cancels the click, so the axe neither breaks nor
     * strips the block and a selection may also be made inside foreign land.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onWandClick(PlayerInteractEvent event) {
        if (!isWand(event.getItem()) || event.getClickedBlock() == null) return;
        int corner;
        if (event.getAction() == Action.LEFT_CLICK_BLOCK) corner = 0;
        else if (event.getAction() == Action.RIGHT_CLICK_BLOCK) corner = 1;
        else return;
        event.setCancelled(true);

        Player player = event.getPlayer();
        Location loc = event.getClickedBlock().getLocation();
        Location[] sel = selections.computeIfAbsent(player.getUniqueId(), k -> new Location[2]);
        sel[corner] = loc;

        player.sendMessage(plugin.getMessages().getWithPrefix(corner == 0 ? "TeamClaim.Pos1Set" : "TeamClaim.Pos2Set", player)
                .replace("%POS%", loc.getBlockX() + ", " + loc.getBlockY() + ", " + loc.getBlockZ()));

        // The outline and the size are shown once both corners lie in the same world.
        if (sel[0] != null && sel[1] != null && sel[0].getWorld().equals(sel[1].getWorld())) {
            ClaimFlagListener.showBorderParticles(plugin, player, sel[0], sel[1]);
            int[] size = manager.getClaimSize(sel[0], sel[1]);
            player.sendMessage(plugin.getMessages().getWithPrefix("TeamClaim.SelectionComplete", player)
                    .replace("%WIDTH%", String.valueOf(size[0]))
                    .replace("%DEPTH%", String.valueOf(size[2]))
                    .replace("%AREA%", String.valueOf(size[3])));
        } else {
            ClaimFlagListener.stopParticles(player);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        clearSelection(event.getPlayer());
    }

    // =========================================================
    // PROTECTION
    // =========================================================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        // Mining with the wand would cost the block, so it is never allowed.
        if (isWand(event.getPlayer().getInventory().getItemInMainHand())) {
            event.setCancelled(true);
            return;
        }
        if (denied(event.getPlayer(), event.getBlock(), true)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        if (denied(event.getPlayer(), event.getBlockPlaced(), true)) event.setCancelled(true);
    }

    /**
     * Using blocks: right-clicks (containers, doors, buttons, buckets, flint and steel) and
     * stepping on pressure plates or farmland. Stepping gets no message, since it repeats.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onUse(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK && event.getAction() != Action.PHYSICAL) return;
        if (event.getClickedBlock() == null) return;
        if (denied(event.getPlayer(), event.getClickedBlock(), event.getAction() == Action.RIGHT_CLICK_BLOCK))
            event.setCancelled(true);
    }

    /** True if the block lies in a claim whose clan neither has the player as member nor trusts them. */
    private boolean denied(Player player, Block block, boolean notify) {
        TeamClaimManager.ClaimResult claim = manager.findClaimForLocation(block.getLocation());
        if (claim == null || manager.canInteract(player, claim.clanName())) return false;
        if (notify) {
            player.sendActionBar(Component.text(plugin.getMessages().get("ClaimTitle.BuildDenied", player)
                    .replace("%CLAN%", claim.clanName())));
        }
        return true;
    }
}
