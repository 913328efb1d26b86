/*
 * Manages player clans stored as Clans.<name> sections in the shared data file: creation,
 * membership and roles, trust and ban lists, deletion and land claims. onCommand handles create
 * and accept for players without a clan, then finds the sender's clan through TeamGUI and
 * dispatches the rest; each handler checks the sender's role itself. Writes to the data object
 * happen inside the data manager's lock and are followed by a save, while pending invites live
 * only in memory. After a membership change, refresh rebuilds the tab name and scoreboard of the
 * affected online player.
 */
package de.pririlor.muteessentials.commands;

import de.pririlor.muteessentials.MuteEssentials;
import de.pririlor.muteessentials.module.teamclaim.TeamClaimListener;
import de.pririlor.muteessentials.module.teamclaim.TeamClaimManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handles /team (opens the team menu) and its sub-commands create, invite, accept, trust,
 * promote, demote, kick, delete, leave, claim and ban. Clans live under Clans.<name> in the
 * plugin data file with a leader UUID and lists of officer, member, trusted and banned UUIDs.
 */
public class TeamCommand implements CommandExecutor, TabCompleter {

    /** Clan names become data keys and appear in the tab list, so they are kept short and plain. */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]{3,16}");
    /** An invite can be accepted for 5 minutes. */
    private static final long INVITE_MILLIS = 5 * 60 * 1000L;
    /**
     * The first-argument suggestions in this order; any word outside it gets the usage text before
     * the clan lookup, and create and accept are handled even earlier.
     */
    private static final List<String> SUBCOMMANDS = List.of(
            "create", "invite", "accept", "trust", "promote", "demote", "kick", "delete", "leave", "claim", "ban");

    private final MuteEssentials plugin;

    /** Invited player's UUID → the latest invite; it is used up by /team accept. */
    private final Map<UUID, Invite> invites = new ConcurrentHashMap<>();

    /**
     * expiresAt is epoch milliseconds, compared with System.currentTimeMillis in accept.
     */
    private record Invite(String clan, long expiresAt) {}

    public TeamCommand(MuteEssentials plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label,
            @NotNull String[] args) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage(plugin.getMessages().getWithPrefix("General.OnlyPlayers"));
            return true;
        }
        // The switch defaults to on, so a config without ClanSystem.Enabled keeps the system
        // running.
        if (!plugin.getConfig().getBoolean("ClanSystem.Enabled", true)) {
            p.sendMessage(msg("ClanSystem.Disabled", p));
            return true;
        }
        // A bare /team goes to the menu without the clan lookup below.
        if (args.length == 0) {
            plugin.getTeamGUI().openMain(p);
            return true;
        }

        String sub = args[0].toLowerCase(Locale.ROOT);
        // create and accept come before the clan lookup because they are the only sub-commands for
        // a player without a clan.
        if (sub.equals("create")) {
            create(p, args);
            return true;
        }
        if (sub.equals("accept")) {
            accept(p);
            return true;
        }
        if (!SUBCOMMANDS.contains(sub)) {
            p.sendMessage(msg("ClanSystem.Usage", p));
            return true;
        }

        // null means the sender is in no clan, and every remaining sub-command is refused.
        String clan = plugin.getTeamGUI().findClan(p.getUniqueId().toString());
        if (clan == null) {
            p.sendMessage(msg("ClanSystem.NotInClan", p));
            return true;
        }
        switch (sub) {
            case "delete" -> delete(p, clan);
            case "leave" -> leave(p, clan);
            case "claim" -> claim(p, clan);
            default -> {
                // The rest name a player.
                if (args.length != 2) {
                    p.sendMessage(msg("ClanSystem.Usage", p));
                    return true;
                }
                switch (sub) {
                    case "invite" -> invite(p, clan, args[1]);
                    case "trust" -> trust(p, clan, args[1]);
                    case "ban" -> ban(p, clan, args[1]);
                    // promote, demote and kick share one handler, which branches on sub.
                    default -> changeRole(p, clan, sub, args[1]);
                }
            }
        }
        return true;
    }

    /**
     * Makes the sender leader of a new clan; the name is checked against the pattern and, ignoring
     * case, against the existing clan keys.
     */
    private void create(Player p, String[] args) {
        if (args.length < 2) {
            p.sendMessage(msg("ClanSystem.Usage", p));
            return;
        }
        String uuid = p.getUniqueId().toString();
        if (plugin.getTeamGUI().findClan(uuid) != null) {
            p.sendMessage(msg("ClanSystem.AlreadyInClan", p));
            return;
        }
        // The menu passes the whole chat line, so a name with spaces arrives as several arguments.
        String name = args[1];
        // Example: Red_Team passes, while ab, Red-Team and Red Team (two arguments) give
        // InvalidName.
        if (args.length > 2 || !NAME.matcher(name).matches()) {
            p.sendMessage(msg("ClanSystem.InvalidName", p));
            return;
        }
        FileConfiguration data = plugin.getDataManager().getData();
        ConfigurationSection clans = data.getConfigurationSection("Clans");
        if (clans != null) {
            // Example: redteam is refused when RedTeam exists, and the message names the existing
            // spelling.
            for (String existing : clans.getKeys(false)) {
                if (existing.equalsIgnoreCase(name)) {
                    p.sendMessage(msg("ClanSystem.NameTaken", p).replace("%CLAN%", existing));
                    return;
                }
            }
        }

        // The clan key keeps the creator's spelling.
        String base = "Clans." + name;
        long now = System.currentTimeMillis();
        synchronized (plugin.getDataManager().lock()) {
            // No banned list is written here; getStringList on the missing key yields an empty
            // list, which ban and the tab completer rely on.
            data.set(base + ".leader", uuid);
            data.set(base + ".officers", new ArrayList<String>());
            data.set(base + ".members", new ArrayList<String>());
            data.set(base + ".trusted", new ArrayList<String>());
            data.set(base + ".color", "6");
            data.set(base + ".createdAt", now);
            data.set(base + ".modifiedAt", now);
        }
        plugin.getDataManager().save();
        p.sendMessage(msg("ClanSystem.Created", p).replace("%CLAN%", name));
        // refresh updates the creator's tab name and scoreboard to show the new clan.
        refresh(uuid);
    }

    /**
     * Records a pending invite in memory only; nothing is written to the data file until the
     * invited player accepts.
     */
    private void invite(Player p, String clan, String name) {
        if (!plugin.getTeamGUI().isClanLeaderOrOfficer(p, clan)) {
            p.sendMessage(msg("ClanSystem.NoPermissionInClan", p));
            return;
        }
        // Only an online player can take up the invite.
        Player target = plugin.resolvePlayer(name);
        if (target == null) {
            p.sendMessage(msg("General.PlayerNotFound", p));
            return;
        }
        if (target.equals(p)) {
            p.sendMessage(msg("General.CannotTargetSelf", p));
            return;
        }
        // A player already in any clan cannot be invited; accept checks again for a player who
        // joined another clan after the invite.
        if (plugin.getTeamGUI().findClan(target.getUniqueId().toString()) != null) {
            p.sendMessage(msg("ClanSystem.TargetInClan", p).replace("%PLAYER%", plugin.nameFor(p, target)));
            return;
        }
        // A newer invite replaces an older one.
        invites.put(target.getUniqueId(), new Invite(clan, System.currentTimeMillis() + INVITE_MILLIS));
        p.sendMessage(msg("ClanSystem.InviteSent", p).replace("%PLAYER%", plugin.nameFor(p, target)));
        target.sendMessage(msg("ClanSystem.InviteReceived", target)
                .replace("%CLAN%", clan)
                .replace("%PLAYER%", plugin.nameFor(target, p)));
    }

    private void accept(Player p) {
        // The invite is removed before it is validated, so an expired or stale one is used up by a
        // single failed attempt.
        Invite invite = invites.remove(p.getUniqueId());
        FileConfiguration data = plugin.getDataManager().getData();
        // An invite to a clan deleted in the meantime counts as gone.
        if (invite == null || invite.expiresAt() < System.currentTimeMillis()
                || !data.isSet("Clans." + invite.clan() + ".leader")) {
            p.sendMessage(msg("ClanSystem.NoInvite", p));
            return;
        }
        String uuid = p.getUniqueId().toString();
        if (plugin.getTeamGUI().findClan(uuid) != null) {
            p.sendMessage(msg("ClanSystem.AlreadyInClan", p));
            return;
        }
        // Reading, extending and writing the member list inside the lock keeps another locked
        // writer from losing this change.
        synchronized (plugin.getDataManager().lock()) {
            List<String> members = new ArrayList<>(data.getStringList("Clans." + invite.clan() + ".members"));
            members.add(uuid);
            data.set("Clans." + invite.clan() + ".members", members);
            touch(invite.clan());
        }
        plugin.getDataManager().save();
        p.sendMessage(msg("ClanSystem.Joined", p).replace("%CLAN%", invite.clan()));
        refresh(uuid);
    }

    /**
     * Adds an outsider to the clan's trusted list through TeamClaimManager; a player already on it
     * gets a message instead of a duplicate entry.
     */
    private void trust(Player p, String clan, String name) {
        OfflinePlayer target = outsider(p, clan, name);
        if (target == null) return;
        String uuid = target.getUniqueId().toString();
        String shownName = shownName(target, name);
        if (plugin.getDataManager().getData().getStringList("Clans." + clan + ".trusted").contains(uuid)) {
            p.sendMessage(msg("TeamClaim.AlreadyTrusted", p).replace("%PLAYER%", shownName));
            return;
        }
        // Unlike ban, this method itself neither takes the lock nor saves.
        plugin.getTeamClaimManager().addTrusted(clan, uuid);
        p.sendMessage(msg("TeamClaim.Trusted", p).replace("%PLAYER%", shownName));
    }

    /**
     * Adds the player to the clan's ban list, which keeps them out of its claims, or takes them
     * off it again if they are already on it.
     */
    private void ban(Player p, String clan, String name) {
        OfflinePlayer target = outsider(p, clan, name);
        if (target == null) return;
        String uuid = target.getUniqueId().toString();
        String shownName = shownName(target, name);
        FileConfiguration data = plugin.getDataManager().getData();
        boolean banned;
        synchronized (plugin.getDataManager().lock()) {
            List<String> list = new ArrayList<>(data.getStringList("Clans." + clan + ".banned"));
            // remove returns true when the UUID was on the list, so banned ends false for a
            // removal and true for an addition.
            banned = !list.remove(uuid);
            if (banned) list.add(uuid);
            data.set("Clans." + clan + ".banned", list);
            touch(clan);
        }
        plugin.getDataManager().save();
        p.sendMessage(msg(banned ? "TeamClaim.Banned" : "TeamClaim.Unbanned", p).replace("%PLAYER%", shownName));
    }

    /** promote (member → officer), demote (officer → member) and kick; leader only. */
    private void changeRole(Player p, String clan, String sub, String name) {
        if (!plugin.getTeamGUI().isClanLeader(p, clan)) {
            p.sendMessage(msg("ClanSystem.NoPermissionInClan", p));
            return;
        }
        FileConfiguration data = plugin.getDataManager().getData();
        String base = "Clans." + clan;
        // The name is matched against the clan's known account names, leader included; a member
        // the server knows no name for cannot be matched.
        String uuid = memberUuid(clan, name);
        if (uuid == null) {
            p.sendMessage(msg("ClanSystem.NotInYourTeam", p).replace("%PLAYER%", name));
            return;
        }
        OfflinePlayer target = Bukkit.getOfflinePlayer(UUID.fromString(uuid));
        String shownName = target.getName() != null ? target.getName() : name;
        // The self check comes before the leader check, so a leader naming themself gets
        // CannotTargetSelf rather than CannotTargetLeader.
        if (uuid.equals(p.getUniqueId().toString())) {
            p.sendMessage(msg("General.CannotTargetSelf", p));
            return;
        }
        if (uuid.equals(data.getString(base + ".leader"))) {
            p.sendMessage(msg("ClanSystem.CannotTargetLeader", p).replace("%PLAYER%", shownName));
            return;
        }
        List<String> officers = new ArrayList<>(data.getStringList(base + ".officers"));
        List<String> members = new ArrayList<>(data.getStringList(base + ".members"));
        String key;
        if (sub.equals("promote")) {
            // memberUuid returns only clan members and the leader is excluded above, so a UUID
            // missing from the member list here belongs to an officer.
            if (!members.remove(uuid)) {
                p.sendMessage(msg("ClanSystem.AlreadyOfficer", p).replace("%PLAYER%", shownName));
                return;
            }
            officers.add(uuid);
            key = "ClanSystem.Promoted";
        } else if (sub.equals("demote")) {
            // Likewise, a failed removal here means the target is a plain member.
            if (!officers.remove(uuid)) {
                p.sendMessage(msg("ClanSystem.NotOfficer", p).replace("%PLAYER%", shownName));
                return;
            }
            members.add(uuid);
            key = "ClanSystem.Demoted";
        } else {
            // kick removes the UUID from whichever list holds it.
            officers.remove(uuid);
            members.remove(uuid);
            key = "ClanSystem.Kicked";
        }
        synchronized (plugin.getDataManager().lock()) {
            data.set(base + ".officers", officers);
            data.set(base + ".members", members);
            touch(clan);
        }
        plugin.getDataManager().save();
        p.sendMessage(msg(key, p).replace("%PLAYER%", shownName));
        // Only a kick changes membership, so only a kick refreshes the target's tab name and
        // scoreboard.
        if (sub.equals("kick")) {
            Player online = target.getPlayer();
            if (online != null) online.sendMessage(msg("ClanSystem.KickedTarget", online).replace("%CLAN%", clan));
            refresh(uuid);
        }
    }

    private void delete(Player p, String clan) {
        if (!plugin.getTeamGUI().isClanLeader(p, clan)) {
            p.sendMessage(msg("ClanSystem.NoPermissionInClan", p));
            return;
        }
        FileConfiguration data = plugin.getDataManager().getData();
        // The former members are gathered before the section is deleted, since their UUIDs are
        // gone afterwards and each still shows the clan until refreshed.
        List<String> former = new ArrayList<>();
        // An empty default when no leader is stored; refresh skips it.
        former.add(data.getString("Clans." + clan + ".leader", ""));
        former.addAll(data.getStringList("Clans." + clan + ".officers"));
        former.addAll(data.getStringList("Clans." + clan + ".members"));
        synchronized (plugin.getDataManager().lock()) {
            // Setting the section to null removes the clan with all its lists in one step.
            data.set("Clans." + clan, null);
        }
        plugin.getDataManager().save();
        // The clan's claims went with it, so they must stop protecting at once.
        plugin.getTeamClaimManager().invalidateClaimIndex();
        // Pending invites to the deleted clan are dropped; accept would also reject them, since
        // the leader key no longer exists.
        invites.values().removeIf(invite -> invite.clan().equals(clan));
        p.sendMessage(msg("ClanSystem.Deleted", p).replace("%CLAN%", clan));
        for (String uuid : former) refresh(uuid);
    }

    private void leave(Player p, String clan) {
        FileConfiguration data = plugin.getDataManager().getData();
        String uuid = p.getUniqueId().toString();
        // A leader has to delete the clan instead.
        if (uuid.equals(data.getString("Clans." + clan + ".leader"))) {
            p.sendMessage(msg("ClanSystem.LeaderCannotLeave", p));
            return;
        }
        // Removing a UUID that is in neither list changes nothing, so an officer and a member
        // leave the same way.
        synchronized (plugin.getDataManager().lock()) {
            List<String> officers = new ArrayList<>(data.getStringList("Clans." + clan + ".officers"));
            List<String> members = new ArrayList<>(data.getStringList("Clans." + clan + ".members"));
            officers.remove(uuid);
            members.remove(uuid);
            data.set("Clans." + clan + ".officers", officers);
            data.set("Clans." + clan + ".members", members);
            touch(clan);
        }
        plugin.getDataManager().save();
        p.sendMessage(msg("ClanSystem.Left", p).replace("%CLAN%", clan));
        refresh(uuid);
    }

    /** Turns the player's wand selection into a claim of their clan. */
    private void claim(Player p, String clan) {
        // Only the leader may claim, as only the leader may unclaim in the menu.
        if (!plugin.getTeamGUI().isClanLeader(p, clan)) {
            p.sendMessage(msg("ClanSystem.NoPermissionInClan", p));
            return;
        }
        TeamClaimListener listener = plugin.getTeamClaimListener();
        TeamClaimManager manager = plugin.getTeamClaimManager();
        // The corners come from the wand selection that TeamClaimListener records per player.
        Location pos1 = listener.getPos1(p.getUniqueId());
        Location pos2 = listener.getPos2(p.getUniqueId());
        if (pos1 == null || pos2 == null) {
            p.sendMessage(msg("TeamClaim.NoSelection", p));
            return;
        }
        // validateClaim compares both corners as if they shared a world.
        if (!pos1.getWorld().equals(pos2.getWorld())) {
            p.sendMessage(msg("TeamClaim.DifferentWorlds", p));
            return;
        }

        // null means the claim is allowed; otherwise it is one of the coded strings below.
        String error = manager.validateClaim(pos1, pos2, clan);
        if (error != null) {
            // The codes are "LIMIT:<count>><max>", "WIDTH:<dx>><max>", "DEPTH:<dz>><max>",
            // "VOLUME:<area>><max>", "OVERLAP:<clan>" and "SPAWN:<radius>".
            String[] parts = error.split(":", 2);
            // Example: WIDTH:120>100 fills %SIZE% with 120 and %MAX% with 100, while OVERLAP:Red
            // gives the single value Red, so %MAX% becomes empty.
            String[] values = parts[1].split(">", 2);
            String key = switch (parts[0]) {
                case "LIMIT" -> "TeamClaim.LimitReached";
                case "WIDTH" -> "TeamClaim.TooWide";
                case "DEPTH" -> "TeamClaim.TooDeep";
                case "VOLUME" -> "TeamClaim.TooLarge";
                case "OVERLAP" -> "TeamClaim.Overlap";
                // Any code other than the five named ones, SPAWN included, maps to NearSpawn.
                default -> "TeamClaim.NearSpawn";
            };
            // Every placeholder is filled for every key; %CLAN% and %RADIUS% both receive
            // everything after the first colon, such as Red for OVERLAP:Red.
            p.sendMessage(msg(key, p)
                    .replace("%SIZE%", values[0])
                    .replace("%MAX%", values.length > 1 ? values[1] : "")
                    .replace("%CLAN%", parts[1])
                    .replace("%RADIUS%", parts[1]));
            return;
        }

        // The returned id is shown in the reply.
        String id = manager.saveClaim(clan, pos1, pos2);
        // The new claim protects from the next lookup on.
        manager.invalidateClaimIndex();
        // The array is read at index 0 for width, 2 for depth and 3 for area.
        int[] size = manager.getClaimSize(pos1, pos2);
        // The selection is cleared only after a successful save, so a refused claim can be
        // adjusted and retried.
        listener.clearSelection(p);
        p.sendMessage(msg("TeamClaim.Claimed", p)
                .replace("%ID%", id)
                .replace("%WIDTH%", String.valueOf(size[0]))
                .replace("%DEPTH%", String.valueOf(size[2]))
                .replace("%AREA%", String.valueOf(size[3])));
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
            @NotNull String alias, @NotNull String[] args) {
        List<String> completions = new ArrayList<>();
        // The first word offers every sub-command, create and accept included, whether or not the
        // sender is in a clan.
        if (args.length == 1) {
            completions.addAll(SUBCOMMANDS);
        } else if (args.length == 2 && sender instanceof Player p) {
            String sub = args[0].toLowerCase(Locale.ROOT);
            // invite, trust and ban name players outside the clan, so all visible names are
            // offered.
            if (sub.equals("invite") || sub.equals("trust") || sub.equals("ban")) {
                completions.addAll(plugin.visibleNamesFor(sender));
            } else if (sub.equals("promote") || sub.equals("demote") || sub.equals("kick")) {
                // promote, demote and kick offer the known names of the sender's clan officers and
                // members; the leader is left out.
                String clan = plugin.getTeamGUI().findClan(p.getUniqueId().toString());
                if (clan != null) {
                    FileConfiguration data = plugin.getDataManager().getData();
                    List<String> uuids = new ArrayList<>(data.getStringList("Clans." + clan + ".officers"));
                    uuids.addAll(data.getStringList("Clans." + clan + ".members"));
                    for (String uuid : uuids) {
                        String name = Bukkit.getOfflinePlayer(UUID.fromString(uuid)).getName();
                        if (name != null) completions.add(name);
                    }
                }
            }
        }
        // Locale.ROOT keeps the case folding independent of the server locale.
        String partial = args[args.length - 1].toLowerCase(Locale.ROOT);
        completions.removeIf(s -> !s.toLowerCase(Locale.ROOT).startsWith(partial));
        return completions;
    }

    // --- Helpers ---

    /** The UUID of the clan's leader, officer or member whose account name is the given name. */
    private String memberUuid(String clan, String name) {
        FileConfiguration data = plugin.getDataManager().getData();
        List<String> uuids = new ArrayList<>();
        uuids.add(data.getString("Clans." + clan + ".leader", ""));
        uuids.addAll(data.getStringList("Clans." + clan + ".officers"));
        uuids.addAll(data.getStringList("Clans." + clan + ".members"));
        for (String uuid : uuids) {
            // Skips the empty default used when the clan has no leader key.
            if (uuid.isEmpty()) continue;
            String known = Bukkit.getOfflinePlayer(UUID.fromString(uuid)).getName();
            // equalsIgnoreCase with a null name is false, so accounts without a known name never
            // match.
            if (name.equalsIgnoreCase(known)) return uuid;
        }
        return null;
    }

    /**
     * For trust and ban by the leader or an officer: the known player of that name who is not in
     * the clan (members are never stopped at the border anyway); null once the player is told why not.
     */
    private OfflinePlayer outsider(Player p, String clan, String name) {
        if (!plugin.getTeamGUI().isClanLeaderOrOfficer(p, clan)) {
            p.sendMessage(msg("ClanSystem.NoPermissionInClan", p));
            return null;
        }
        OfflinePlayer target = known(name);
        if (target == null) {
            p.sendMessage(msg("General.PlayerNotFound", p));
            return null;
        }
        // Members are refused because trust and ban only concern players outside the clan.
        if (plugin.getTeamClaimManager().isMember(target.getUniqueId().toString(), clan)) {
            p.sendMessage(msg("ClanSystem.TargetInClan", p).replace("%PLAYER%", shownName(target, name)));
            return null;
        }
        return target;
    }

    private static String shownName(OfflinePlayer target, String typed) {
        return target.getName() != null ? target.getName() : typed;
    }

    /** An online player, or an account the server has seen before; never a blocking lookup. */
    private OfflinePlayer known(String name) {
        Player online = plugin.resolvePlayer(name);
        if (online != null) return online;
        // A cached account without a name counts as unknown, so the trust and ban lists only take
        // players whose name can be shown.
        OfflinePlayer cached = Bukkit.getOfflinePlayerIfCached(name);
        return cached != null && cached.getName() != null ? cached : null;
    }

    /** Sets modifiedAt; the caller saves. */
    private void touch(String clan) {
        // Writes without taking the lock; every caller here invokes it while already holding the
        // lock.
        plugin.getDataManager().getData().set("Clans." + clan + ".modifiedAt", System.currentTimeMillis());
    }

    /** The clan shows in the tab list and on the scoreboard, so both are rebuilt for an online player. */
    private void refresh(String uuid) {
        // Skips the empty leader default from delete before UUID.fromString, which would reject
        // it.
        if (uuid.isEmpty()) return;
        Player online = Bukkit.getPlayer(UUID.fromString(uuid));
        if (online == null) return;
        plugin.getLoginListener().updatePlayerTabName(online);
        // The scoreboard manager may be null, and then only the tab name is updated.
        if (plugin.getScoreboardManager() != null) plugin.getScoreboardManager().applyScoreboard(online);
    }

    private String msg(String key, Player p) {
        // Every clan message carries the prefix and uses the given player's language.
        return plugin.getMessages().getWithPrefix(key, p);
    }
}
