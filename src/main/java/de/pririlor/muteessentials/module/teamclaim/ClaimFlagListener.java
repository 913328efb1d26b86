package de.pririlor.muteessentials.module.teamclaim;

import de.pririlor.muteessentials.MuteEssentials;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.LeavesDecayEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Claim-Flag-Durchsetzung für PvP, Tiere, Mob-Spawning, Explosionen, Fire-Spread,
 * Laubzerfall, EnderPearl und Kolben sowie Claim-Titles beim Betreten/Verlassen.
 */
public class ClaimFlagListener implements Listener {

    private final MuteEssentials plugin;

    /** UUID → letzter Claim-Name in dem der Spieler sich zuletzt bewegt hat (für Title) */
    private final Map<UUID, String> playerClaimCache = new HashMap<>();

    public ClaimFlagListener(MuteEssentials plugin) {
        this.plugin = plugin;
    }

    /**
     * Räumt den Title-Zustand auf wenn ein Spieler den Server verlässt.
     * Verhindert, dass playerClaimCache mit stale Einträgen wächst.
     */
    @EventHandler
    public void onClaimCacheQuit(org.bukkit.event.player.PlayerQuitEvent event) {
        // The particle tasks are not cleared here. They remove themselves once the player is
        // offline.
        playerClaimCache.remove(event.getPlayer().getUniqueId());
    }

    // =========================================================
    // SPIELER BEWEGT SICH → CLAIM-TITLE
    // =========================================================

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        // Nur reagieren wenn Blockgrenze überschritten
        Location from = event.getFrom();
        Location to   = event.getTo();
        if (to == null) return;
        // Only changes of the block position go on. Turning the head or moving within one block
        // skips the claim lookup.
        if (from.getBlockX() == to.getBlockX()
                && from.getBlockZ() == to.getBlockZ()
                && from.getBlockY() == to.getBlockY()) return;

        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        var result = plugin.getTeamClaimManager().findClaimForLocation(to);
        String newClaim = result != null ? result.clanName() : null;
        String oldClaim = playerClaimCache.get(uuid);

        // BannedFromClaim prüfen (vor dem Caching-Ende weil event.setCancelled möglich)
        if (newClaim != null) {
            // The ban list holds UUID strings. Clan members are never stopped, even if they are
            // listed. Only the step into the land is stopped, so a banned player who is already
            // inside can walk out.
            List<String> banned = plugin.getDataManager().getData()
                    .getStringList("Clans." + newClaim + ".banned");
            if (banned.contains(uuid.toString())
                    && !plugin.getTeamClaimManager().isMember(player, newClaim)) {
                var fromResult = plugin.getTeamClaimManager().findClaimForLocation(from);
                if (fromResult == null || !fromResult.clanName().equals(newClaim)) {
                    event.setCancelled(true);
                    player.sendMessage(
                            plugin.getMessages().getWithPrefix("TeamClaim.BannedFromClaim", player)
                                    .replace("%CLAN%", newClaim));
                    return; // Cache nicht aktualisieren – Bewegung wurde storniert
                }
            }
        }

        // Übergang erkennen → Title senden
        if (Objects.equals(oldClaim, newClaim)) return;
        // A null value stands for unclaimed land, so leaving a claim is also a change that gets
        // stored.
        playerClaimCache.put(uuid, newClaim);

        // The title fades in for 200 ms, stays for 1500 ms and fades out over 400 ms.
        Title.Times timings = Title.Times.times(
                Duration.ofMillis(200), Duration.ofMillis(1500), Duration.ofMillis(400));

        // Walking straight from one claim into another shows the enter title with the new clan
        // name.
        if (newClaim != null && oldClaim == null) {
            // Claim betreten
            player.showTitle(Title.title(
                    Component.text(plugin.getMessages().get("ClaimTitle.EnterTitle", player)
                            .replace("%CLAN%", newClaim)),
                    Component.text(plugin.getMessages().get("ClaimTitle.EnterSubtitle", player)),
                    timings));
        } else if (newClaim == null && oldClaim != null) {
            // Claim verlassen
            player.showTitle(Title.title(
                    Component.text(plugin.getMessages().get("ClaimTitle.LeaveTitle", player)),
                    Component.text(plugin.getMessages().get("ClaimTitle.LeaveSubtitle", player)),
                    timings));
        } else if (newClaim != null) {
            // Anderer Claim betreten
            player.showTitle(Title.title(
                    Component.text(plugin.getMessages().get("ClaimTitle.EnterTitle", player)
                            .replace("%CLAN%", newClaim)),
                    Component.text(plugin.getMessages().get("ClaimTitle.EnterSubtitle", player)),
                    timings));
        }
    }

    // =========================================================
    // PVP
    // =========================================================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPvP(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim)) return;

        Player attacker = null;
        // Only players count as attackers, either directly or as the shooter of a projectile.
        // Damage from mobs, from dispensers or from other sources is never touched.
        if (event.getDamager() instanceof Player p) {
            attacker = p;
        } else if (event.getDamager() instanceof Projectile proj
                && proj.getShooter() instanceof Player p) {
            attacker = p;
        }
        if (attacker == null) return;

        // The flag is read where the victim stands, not the attacker. Outside any claim, PvP is
        // always allowed.
        if (!ClaimFlags.getFlagAtLocation(plugin, victim.getLocation(), ClaimFlags.PVP)) {
            event.setCancelled(true);
            attacker.sendActionBar(Component.text(
                    plugin.getMessages().get("ClaimTitle.PvpDisabled", attacker)));
        }
    }

    // =========================================================
    // TIERE (kein Schaden von außerhalb)
    // =========================================================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onAnimalDamage(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Animals)) return;

        // Angreifer auflösen (direkt oder Projektil)
        Player attacker = null;
        if (event.getDamager() instanceof Player p) {
            attacker = p;
        } else if (event.getDamager() instanceof Projectile proj
                && proj.getShooter() instanceof Player p) {
            attacker = p;
        }
        if (attacker == null) return;

        // Claim am Standort des Tieres suchen
        Location loc = event.getEntity().getLocation();
        var result = plugin.getTeamClaimManager().findClaimForLocation(loc);
        if (result == null) return; // freies Land → kein Schutz

        // Flag aktiv → nur Berechtigte dürfen Tiere verletzen
        if (ClaimFlags.getFlag(plugin, result.clanName(), result.claimId(), ClaimFlags.ANIMAL_DAMAGE)
                && !plugin.getTeamClaimManager().canInteract(attacker, result.clanName())) {
            // ANIMAL_DAMAGE works the other way round from the other flags: true means protected,
            // and then only players without canInteract rights for the clan are stopped. Animals
            // in unclaimed land are never protected here.
            event.setCancelled(true);
            attacker.sendActionBar(Component.text(
                    plugin.getMessages().get("ClaimTitle.AnimalsProtected", attacker)));
        }
    }

    // =========================================================
    // MOB-SPAWNING (nur Monster)
    // =========================================================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMobSpawn(CreatureSpawnEvent event) {
        if (!(event.getEntity() instanceof Monster)) return;
        // Plugin- und Spawnei-Spawns nicht blockieren
        if (event.getSpawnReason() == CreatureSpawnEvent.SpawnReason.CUSTOM
                || event.getSpawnReason() == CreatureSpawnEvent.SpawnReason.SPAWNER_EGG) return;

        if (!ClaimFlags.getFlagAtLocation(plugin, event.getLocation(), ClaimFlags.MOB_SPAWNING)) {
            event.setCancelled(true);
        }
    }

    // =========================================================
    // EXPLOSIONEN (TNT, Kreeper, Ghast, End Crystal etc.)
    // =========================================================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onExplosion(EntityExplodeEvent event) {
        // Only the listed blocks are filtered, one by one, so the explosion still goes off and
        // still hurts entities. Blocks outside any claim, or in a claim whose EXPLOSIONS flag is
        // on, are still destroyed, even in the same blast.
        event.blockList().removeIf(block ->
                !ClaimFlags.getFlagAtLocation(plugin, block.getLocation(), ClaimFlags.EXPLOSIONS));
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        event.blockList().removeIf(block ->
                !ClaimFlags.getFlagAtLocation(plugin, block.getLocation(), ClaimFlags.EXPLOSIONS));
    }

    // =========================================================
    // FEUER-VERBREITUNG
    // =========================================================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onFireSpread(BlockIgniteEvent event) {
        // Only fire spreading from fire or lava is blocked. Fire a player lights directly is not
        // affected.
        if (event.getCause() != BlockIgniteEvent.IgniteCause.SPREAD
                && event.getCause() != BlockIgniteEvent.IgniteCause.LAVA) return;
        if (!ClaimFlags.getFlagAtLocation(plugin, event.getBlock().getLocation(), ClaimFlags.FIRE_SPREAD)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBurn(BlockBurnEvent event) {
        // Blocks burning away are checked no matter how the fire started.
        if (!ClaimFlags.getFlagAtLocation(plugin, event.getBlock().getLocation(), ClaimFlags.FIRE_SPREAD)) {
            event.setCancelled(true);
        }
    }

    // =========================================================
    // LAUBZERSETZUNG
    // =========================================================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onLeafDecay(LeavesDecayEvent event) {
        if (!ClaimFlags.getFlagAtLocation(plugin, event.getBlock().getLocation(), ClaimFlags.LEAF_DECAY)) {
            event.setCancelled(true);
        }
    }

    // =========================================================
    // KOLBEN (Block in fremde Claims schieben)
    // =========================================================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPiston(BlockPistonExtendEvent event) {
        // The head moves in front of the piston, and each pushed block one step on.
        List<Block> moving = new ArrayList<>(event.getBlocks());
        moving.add(event.getBlock());
        // The PISTON flag is read at the piston itself, or, for a piston in unclaimed land, in the
        // claim pushed into. The push is only cancelled when a block lands in a claim of another
        // clan than the piston's own, or the piston stands in unclaimed land.
        var sourceResult = plugin.getTeamClaimManager()
                .findClaimForLocation(event.getBlock().getLocation());
        for (Block block : moving) {
            // Nur blockieren wenn Block in fremdes Claim geschoben wird
            var targetResult = plugin.getTeamClaimManager()
                    .findClaimForLocation(
                            block.getRelative(event.getDirection()).getLocation());
            var flagAt = sourceResult != null ? sourceResult : targetResult;

            // Schieben in ein fremdes Claim → blockieren
            if (targetResult != null && (sourceResult == null
                    || !sourceResult.clanName().equals(targetResult.clanName()))
                    && !ClaimFlags.getFlag(plugin, flagAt.clanName(), flagAt.claimId(), ClaimFlags.PISTON)) {
                event.setCancelled(true);
                return;
            }
        }
    }

    // =========================================================
    // ENDERPEARL
    // =========================================================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEnderPearl(PlayerTeleportEvent event) {
        if (event.getCause() != PlayerTeleportEvent.TeleportCause.ENDER_PEARL) return;

        Location to = event.getTo();
        if (to == null) return;

        var result = plugin.getTeamClaimManager().findClaimForLocation(to);
        if (result == null) return;

        if (!ClaimFlags.getFlag(plugin, result.clanName(), result.claimId(), ClaimFlags.ENDERPEARL)
                && !plugin.getTeamClaimManager().canInteract(event.getPlayer(), result.clanName())) {
            // A false ENDERPEARL flag blocks the landing, but players with canInteract rights for
            // the target clan are let through. Only the destination counts, not the throw point.
            event.setCancelled(true);
            event.getPlayer().sendActionBar(Component.text(
                    plugin.getMessages().get("ClaimTitle.EnderpearlDenied", event.getPlayer())));
        }
    }

    // =========================================================
    // PARTIKEL-BORDER ANZEIGE
    // =========================================================

    /** UUID → laufende Partikel-Task-ID */
    private static final Map<UUID, Integer> particleTasks = new HashMap<>();

    /**
     * Zeigt die Kanten des Quaders zwischen pos1 und pos2 als Flammen-Partikel an.
     * Die Partikel werden alle 1,5 Sekunden gesendet, höchstens 5 Minuten lang,
     * und nur in bis zu 64 Blöcken Entfernung vom Spieler.
     *
     * @param plugin  Plugin-Instanz
     * @param player  Spieler
     * @param pos1    erste Ecke
     * @param pos2    gegenüberliegende Ecke
     */
    public static void showBorderParticles(
            MuteEssentials plugin,
            Player player, Location pos1, Location pos2) {

        // Alte Task stoppen
        stopParticles(player);

        int minX = Math.min(pos1.getBlockX(), pos2.getBlockX());
        // The +1 puts the edges on the far face of the last block. For example, corners at x=10
        // and x=12 give minX 10 and maxX 13, so the outline spans three full blocks.
        int maxX = Math.max(pos1.getBlockX(), pos2.getBlockX()) + 1;
        int minY = Math.min(pos1.getBlockY(), pos2.getBlockY());
        int maxY = Math.max(pos1.getBlockY(), pos2.getBlockY()) + 1;
        int minZ = Math.min(pos1.getBlockZ(), pos2.getBlockZ());
        int maxZ = Math.max(pos1.getBlockZ(), pos2.getBlockZ()) + 1;

        // Startzeit für 5-Minuten-Timeout
        long startTime = System.currentTimeMillis();

        // The task repeats every 30 ticks, which is 1.5 seconds at 20 ticks per second, and starts
        // with no delay.
        int taskId = org.bukkit.Bukkit.getScheduler().scheduleSyncRepeatingTask(
                plugin, () -> {
                    // The task stops itself once the player is offline or after 300000 ms. A
                    // player who quits therefore loses their entry on the next run.
                    if (!player.isOnline()
                            || System.currentTimeMillis() - startTime > 5 * 60 * 1000L) {
                        stopParticles(player);
                        return;
                    }

                    double step = 1.0;

                    // Boden- und Deckelkanten
                    for (double x = minX; x <= maxX; x += step) {
                        spawnIfClose(player, x, minY, minZ);
                        spawnIfClose(player, x, minY, maxZ);
                        spawnIfClose(player, x, maxY, minZ);
                        spawnIfClose(player, x, maxY, maxZ);
                    }
                    for (double z = minZ; z <= maxZ; z += step) {
                        spawnIfClose(player, minX, minY, z);
                        spawnIfClose(player, maxX, minY, z);
                        spawnIfClose(player, minX, maxY, z);
                        spawnIfClose(player, maxX, maxY, z);
                    }
                    // Senkrechte Kanten
                    for (double py = minY; py <= maxY; py += step) {
                        spawnIfClose(player, minX, py, minZ);
                        spawnIfClose(player, maxX, py, minZ);
                        spawnIfClose(player, minX, py, maxZ);
                        spawnIfClose(player, maxX, py, maxZ);
                    }
                },
                0L,
                30L); // alle 1.5 Sekunden

        // The map is static and holds at most one task per player, because each call first stops
        // the player's old task.
        particleTasks.put(player.getUniqueId(), taskId);
    }

    /** Stoppt die Partikel-Animation für diesen Spieler. */
    public static void stopParticles(Player player) {
        Integer old = particleTasks.remove(player.getUniqueId());
        if (old != null)
            org.bukkit.Bukkit.getScheduler().cancelTask(old);
    }

    private static void spawnIfClose(Player player, double x, double y, double z) {
        Location loc = new Location(player.getWorld(), x, y, z);
        // This compares squared distances (4096), so no square root is needed. The point is always
        // built in the player's own world.
        if (loc.distanceSquared(player.getLocation()) < 64 * 64) {
            player.spawnParticle(org.bukkit.Particle.FLAME, loc, 1, 0, 0, 0, 0);
        }
    }
}
