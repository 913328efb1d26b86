/*
 * Builds and drives the chest-inventory menus for a player's team: a main info screen, a creation
 * prompt, paged member and trusted lists, a member detail screen, land claims with per-claim flag
 * toggles, and yes/no confirmation screens. Every menu is created through menu() with one shared
 * holder id, which lets onDrag and onClick recognise them. onClick then works out which screen was
 * clicked by comparing the view title with localized message strings, and opens the next screen
 * one tick later through later(). Team roles are read straight from the plugin data under
 * "Clans.<name>" (leader, officers, members, trusted). Most team changes are dispatched as "team
 * ..." commands run as the player, while unclaiming and flag toggles call the claim manager and
 * ClaimFlags directly. Chat-driven steps put a per-player marker that handleChat consumes once,
 * and onQuit clears all per-player state.
 */
package de.pririlor.muteessentials.gui;

import de.pririlor.muteessentials.MuteEssentials;
import de.pririlor.muteessentials.module.teamclaim.ClaimFlags;
import de.pririlor.muteessentials.module.teamclaim.TeamClaimListener;
import de.pririlor.muteessentials.utils.MenuHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Handles quit, drag and click events as a Bukkit listener. handleChat has no event annotation, so
 * chat input reaches it only through a caller elsewhere.
 */
public class TeamGUI implements Listener {

    private final MuteEssentials plugin;
    /**
     * Tag stored in every holder this class creates. Both listeners compare against it, so
     * changing it changes which open inventories are treated as team menus.
     */
    private static final String MENU_ID = "team";

    /**
     * Players whose next chat line is to be read as a new team name. Only the key's presence
     * matters; the value is a fixed marker. An entry is removed by the first chat line or on quit.
     */
    private final Map<UUID, String> pendingCreateChat = new ConcurrentHashMap<>();
    /**
     * The value is "invite" or "trust" and picks the command handleChat dispatches for the typed
     * player name.
     */
    private final Map<UUID, String> pendingInviteChat = new ConcurrentHashMap<>();
    /**
     * Last page shown to each player in the member list, stored after clamping. The previous and
     * next buttons add or subtract one from it and let openMembers clamp the result again.
     */
    private final Map<UUID, Integer> memberPages = new ConcurrentHashMap<>();
    /**
     * Same page bookkeeping as memberPages, but for the trusted list.
     */
    private final Map<UUID, Integer> trustedPages = new ConcurrentHashMap<>();

    public TeamGUI(MuteEssentials plugin) {
        this.plugin = plugin;
    }

    /**
     * Opens the team overview. A player with no team gets the creation prompt instead.
     */
    public void openMain(Player p) {
        var data = plugin.getDataManager().getData();
        String uuid = p.getUniqueId().toString();
        String clan = findClan(uuid);

        if (clan == null) {
            openCreatePrompt(p);
            return;
        }

        // 45 slots give five rows. Slot 4 holds the info shield and slots 20, 22 and 24 hold the
        // buttons that onClick tells apart by item material.
        Inventory gui = menu(45, msg("GUI.TeamMain", p));
        border(gui, 45);

        String leader = data.getString("Clans." + clan + ".leader", "");
        // Counts the leader as one, plus every officer and member. For example, 2 officers and 3
        // members give 6.
        int memberCount = 1 + data.getStringList("Clans." + clan + ".officers").size()
                + data.getStringList("Clans." + clan + ".members").size();
        // The leader lookup defaults to an empty string, which never equals a UUID string.
        boolean isLeader = leader.equals(uuid);
        boolean hasClaim = plugin.getTeamClaimManager().hasClaim(clan);

        gui.setItem(4, item(Material.SHIELD, "\u00a7c\u00a7l" + clan,
                msg("GUI.TeamInfoMembers", p).replace("%COUNT%", String.valueOf(memberCount)),
                hasClaim ? msg("GUI.TeamInfoClaimYes", p) : msg("GUI.TeamInfoClaimNo", p),
                msg("GUI.TeamInfoRole", p).replace("%ROLE%", getRoleName(uuid, clan, p))));

        gui.setItem(20, item(Material.PLAYER_HEAD, msg("GUI.TeamMembersBtn", p), msg("GUI.TeamMembersLore", p)));
        gui.setItem(22, item(Material.GRASS_BLOCK, msg("GUI.TeamLandBtn", p), msg("GUI.TeamLandLore", p)));
        gui.setItem(24, item(Material.NAME_TAG, msg("GUI.TeamTrustedBtn", p), msg("GUI.TeamTrustedLore", p)));

        // The material in slot 40 decides the click action: a barrier leads to the delete
        // confirmation, an oak door to the leave confirmation.
        if (isLeader)
            gui.setItem(40, item(Material.BARRIER, msg("GUI.TeamDeleteBtn", p), msg("GUI.TeamDeleteLore", p)));
        else
            gui.setItem(40, item(Material.OAK_DOOR, msg("GUI.TeamLeaveBtn", p), msg("GUI.TeamLeaveLore", p)));

        p.openInventory(gui);
    }

    /**
     * Shows a single emerald button. Clicking it starts the chat step that reads the team name.
     */
    private void openCreatePrompt(Player p) {
        Inventory gui = menu(27, msg("GUI.TeamCreate", p));
        border(gui, 27, Material.LIME_STAINED_GLASS_PANE);
        gui.setItem(13, item(Material.EMERALD, msg("GUI.TeamCreateBtn", p),
                msg("GUI.TeamCreateLore1", p),
                msg("GUI.TeamCreateLore2", p)));
        p.openInventory(gui);
    }

    /**
     * Opens the first page of the member list.
     */
    public void openMembers(Player p) {
        openMembers(p, 0);
    }

    /**
     * Shows one page of team heads plus an invite button. The page argument may be out of range;
     * it is clamped before use.
     */
    public void openMembers(Player p, int page) {
        String clan = findClan(p.getUniqueId().toString());
        if (clan == null) return;
        var data = plugin.getDataManager().getData();

        Inventory gui = menu(54, msg("GUI.TeamMembers", p));
        border(gui, 54);

        // Each entry is a pair of {uuid, role label}, added as leader, then officers, then
        // members. The leader therefore always comes first on page one.
        List<String[]> all = new ArrayList<>();
        String leaderUuid = data.getString("Clans." + clan + ".leader", "");
        boolean viewerIsLeader = leaderUuid.equals(p.getUniqueId().toString());
        all.add(new String[]{leaderUuid, msg("GUI.TeamRoleLeader", p)});
        for (String u : data.getStringList("Clans." + clan + ".officers"))
            all.add(new String[]{u, msg("GUI.TeamRoleOfficer", p)});
        for (String u : data.getStringList("Clans." + clan + ".members"))
            all.add(new String[]{u, msg("GUI.TeamRoleMember", p)});

        // The 21 inner slots of rows two to four, which leave the border columns free. The same
        // layout is used by the trusted list.
        int[] slots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34};
        int perPage = slots.length;
        // Uses ceiling division with a floor of one page. For example, 22 entries give ceil(22/21)
        // = 2 pages, and zero entries still give one empty page.
        int totalPages = Math.max(1, (int) Math.ceil((double) all.size() / perPage));
        // Clamps the upper bound first, then the lower. Because totalPages is at least one, the
        // result always lies between 0 and totalPages - 1; a request for page 5 of 2 becomes page
        // 1.
        if (page >= totalPages) page = totalPages - 1;
        if (page < 0) page = 0;
        // Stores the clamped page so onClick's previous and next arithmetic starts from the page
        // actually shown.
        memberPages.put(p.getUniqueId(), page);

        // For page 1 with 22 entries, start is 21 and end is min(42, 22) = 22, so one head is
        // drawn in the first slot.
        int start = page * perPage;
        int end = Math.min(start + perPage, all.size());

        for (int i = start; i < end; i++) {
            String[] entry = all.get(i);
            OfflinePlayer op = Bukkit.getOfflinePlayer(UUID.fromString(entry[0]));
            ItemStack head = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta m = (SkullMeta) head.getItemMeta();
            // The owning player is what getUuidFromHead reads back when the head is clicked.
            m.setOwningPlayer(op);
            // getName can be null for a player the server has never seen. Such heads show "???".
            m.setDisplayName("\u00a7c" + (op.getName() != null ? op.getName() : "???"));
            // Only changes the lore hint. The click handler checks leadership again on its own.
            boolean canManage = viewerIsLeader && !entry[0].equals(leaderUuid);
            m.setLore(canManage
                    ? List.of(entry[1], "", msg("GUI.TeamMemberClickManage", p))
                    : List.of(entry[1]));
            head.setItemMeta(m);
            gui.setItem(slots[i - start], head);
        }

        // The invite button sits in slot 46; onClick recognises it only by its name-tag material.
        gui.setItem(46, item(Material.NAME_TAG, msg("GUI.TeamInviteBtn", p), msg("GUI.TeamInviteLore", p)));

        // Paging controls appear only when there is more than one page. The arrows in 48 and 50
        // are told apart from the back arrow in 52 by slot.
        if (totalPages > 1) {
            gui.setItem(49, item(Material.PAPER, msg("GUI.PageIndicator", p)
                    .replace("%PAGE%", String.valueOf(page + 1))
                    .replace("%TOTAL%", String.valueOf(totalPages))));
            if (page > 0) gui.setItem(48, item(Material.ARROW, msg("GUI.PrevPage", p)));
            if (page < totalPages - 1) gui.setItem(50, item(Material.ARROW, msg("GUI.NextPage", p)));
        }

        gui.setItem(52, item(Material.ARROW, msg("GUI.Back", p)));
        p.openInventory(gui);
    }

    /**
     * The title is the member prefix followed by the target's name. onClick strips the prefix to
     * get the name back for the promote, demote and kick commands.
     */
    public void openMemberDetail(Player viewer, String targetUuid) {
        String clan = findClan(viewer.getUniqueId().toString());
        if (clan == null) return;
        var data = plugin.getDataManager().getData();

        OfflinePlayer target = Bukkit.getOfflinePlayer(UUID.fromString(targetUuid));
        String targetName = target.getName() != null ? target.getName() : "???";

        Inventory gui = menu(45, msg("GUI.TeamMemberPrefix", viewer) + targetName);
        border(gui, 45);

        // The role is resolved against the viewer's team, so a target outside that team is
        // labelled as a member.
        String role = getRoleName(targetUuid, clan, viewer);
        boolean isViewerLeader = data.getString("Clans." + clan + ".leader", "")
                .equals(viewer.getUniqueId().toString());
        boolean isTargetLeader = data.getString("Clans." + clan + ".leader", "").equals(targetUuid);
        boolean isOfficer = data.getStringList("Clans." + clan + ".officers").contains(targetUuid);
        boolean isMember = data.getStringList("Clans." + clan + ".members").contains(targetUuid);

        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta hm = (SkullMeta) head.getItemMeta();
        hm.setOwningPlayer(target);
        hm.setDisplayName(msg("GUI.TeamMemberName", viewer).replace("%NAME%", targetName));
        hm.setLore(List.of(msg("GUI.TeamMemberRole", viewer).replace("%ROLE%", role)));
        head.setItemMeta(hm);
        gui.setItem(4, head);

        // Actions appear only when the viewer is the stored leader and the target is not. Promote
        // is shown for plain members and demote for officers. Kick is shown for any non-leader
        // target.
        if (isViewerLeader && !isTargetLeader) {
            if (isMember)
                gui.setItem(20, item(Material.LIME_DYE, msg("GUI.TeamPromote", viewer), msg("GUI.TeamPromoteLore", viewer)));
            if (isOfficer)
                gui.setItem(22, item(Material.RED_DYE, msg("GUI.TeamDemote", viewer), msg("GUI.TeamDemoteLore", viewer)));
            gui.setItem(24, item(Material.BARRIER, msg("GUI.TeamKickBtn", viewer), msg("GUI.TeamKickLore", viewer)));
        }

        gui.setItem(40, item(Material.ARROW, msg("GUI.Back", viewer)));
        viewer.openInventory(gui);
    }

    /**
     * Opens the first page of the trusted list.
     */
    public void openTrusted(Player p) {
        openTrusted(p, 0);
    }

    /**
     * Pages through the team's trusted UUIDs using the same 21-slot layout and clamping as
     * openMembers, and records the page in trustedPages.
     */
    public void openTrusted(Player p, int page) {
        String clan = findClan(p.getUniqueId().toString());
        if (clan == null) return;
        var data = plugin.getDataManager().getData();
        List<String> trusted = data.getStringList("Clans." + clan + ".trusted");

        Inventory gui = menu(54, msg("GUI.TeamTrusted", p));
        border(gui, 54);

        int[] slots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34};
        int perPage = slots.length;
        int totalPages = Math.max(1, (int) Math.ceil((double) trusted.size() / perPage));
        if (page >= totalPages) page = totalPages - 1;
        if (page < 0) page = 0;
        trustedPages.put(p.getUniqueId(), page);

        int start = page * perPage;
        int end = Math.min(start + perPage, trusted.size());

        for (int i = start; i < end; i++) {
            OfflinePlayer op = Bukkit.getOfflinePlayer(UUID.fromString(trusted.get(i)));
            ItemStack head = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta m = (SkullMeta) head.getItemMeta();
            m.setOwningPlayer(op);
            m.setDisplayName("\u00a7c" + (op.getName() != null ? op.getName() : "???"));
            // Every trusted head offers removal. onClick checks the viewer's role before acting on
            // it.
            m.setLore(List.of(msg("GUI.TeamTrustedPerson", p), "", msg("GUI.TeamTrustedClickRemove", p)));
            head.setItemMeta(m);
            gui.setItem(slots[i - start], head);
        }

        // The placeholder is a glass pane, which no branch of the trusted click handler reacts to.
        if (trusted.isEmpty()) gui.setItem(22, item(Material.LIGHT_GRAY_STAINED_GLASS_PANE, msg("GUI.TeamNoTrusted", p)));
        gui.setItem(46, item(Material.NAME_TAG, msg("GUI.TeamTrustBtn", p), msg("GUI.TeamTrustLore", p)));

        if (totalPages > 1) {
            gui.setItem(49, item(Material.PAPER, msg("GUI.PageIndicator", p)
                    .replace("%PAGE%", String.valueOf(page + 1))
                    .replace("%TOTAL%", String.valueOf(totalPages))));
            if (page > 0) gui.setItem(48, item(Material.ARROW, msg("GUI.PrevPage", p)));
            if (page < totalPages - 1) gui.setItem(50, item(Material.ARROW, msg("GUI.NextPage", p)));
        }

        gui.setItem(52, item(Material.ARROW, msg("GUI.Back", p)));
        p.openInventory(gui);
    }

    /**
     * Lists up to seven claims with their corners and area, the configured limits, a wand button
     * and a remove-all button.
     */
    public void openLand(Player p) {
        String clan = findClan(p.getUniqueId().toString());
        if (clan == null) return;

        Inventory gui = menu(54, msg("GUI.TeamLand", p));
        border(gui, 54);

        gui.setItem(4, item(Material.GOLDEN_AXE, msg("GUI.TeamWandBtn", p), msg("GUI.TeamWandLore", p)));

        List<String> claimIds = plugin.getTeamClaimManager().getClaimIds(clan);
        // These config values, with the defaults shown, are only displayed here. Nothing in this
        // class enforces them.
        int maxClaims = plugin.getConfig().getInt("ClanSystem.MaxClaims", 3);
        long maxVol = plugin.getConfig().getLong("ClanSystem.MaxClaimVolume", 200000L);
        int maxW = plugin.getConfig().getInt("ClanSystem.MaxClaimWidth", 100);

        // A single row of seven slots. Claims past the seventh are not drawn but are still counted
        // in the limits line.
        int[] slots = {19, 20, 21, 22, 23, 24, 25};
        int i = 0;
        for (String id : claimIds) {
            if (i >= slots.length) break;
            int[] b = plugin.getTeamClaimManager().getClaimBounds(clan, id);
            // A claim with no bounds is skipped without using up a slot.
            if (b == null) continue;
            // The bounds are six ints: x, y, z of one corner, then x, y, z of the other. Widths
            // are inclusive, so x corners 10 and 19 give 10 blocks. A z width of 5 then gives an
            // area of 50; height is ignored.
            int dx = Math.abs(b[0] - b[3]) + 1;
            int dz = Math.abs(b[2] - b[5]) + 1;
            int area = dx * dz;
            // The hidden last lore line carries the claim id for click handling
            gui.setItem(slots[i], item(Material.FILLED_MAP,
                    msg("GUI.TeamClaimId", p).replace("%ID%", id),
                    msg("GUI.TeamClaimFrom", p).replace("%POS%", b[0] + ", " + b[1] + ", " + b[2]),
                    msg("GUI.TeamClaimTo", p).replace("%POS%", b[3] + ", " + b[4] + ", " + b[5]),
                    msg("GUI.TeamClaimArea", p).replace("%AREA%", String.valueOf(area)),
                    "",
                    msg("GUI.TeamClaimLeftClick", p),
                    msg("GUI.TeamClaimRightClick", p),
                    "\u00a78data:" + id));
            i++;
        }

        // Shown when nothing was drawn, either because there are no claims or because every claim
        // lacked bounds.
        if (i == 0) {
            gui.setItem(22, item(Material.GRASS_BLOCK,
                    msg("GUI.TeamNoClaim", p),
                    msg("GUI.TeamNoClaimLore1", p),
                    msg("GUI.TeamNoClaimLore2", p)));
        }

        // The current count uses all claim ids, including any skipped for missing bounds.
        gui.setItem(38, item(Material.PAPER, msg("GUI.TeamLimits", p),
                msg("GUI.TeamLimitsClaims", p).replace("%CURRENT%", String.valueOf(claimIds.size())).replace("%MAX%", String.valueOf(maxClaims)),
                msg("GUI.TeamLimitsWidth", p).replace("%VALUE%", String.valueOf(maxW)),
                msg("GUI.TeamLimitsVolume", p).replace("%VALUE%", String.valueOf(maxVol))));

        // A barrier here leads to the confirmation for removing every claim.
        gui.setItem(42, item(Material.BARRIER, msg("GUI.TeamRemoveAllClaims", p)));
        // This is the only arrow on this screen, so onClick treats any arrow click as back.
        gui.setItem(49, item(Material.ARROW, msg("GUI.Back", p)));
        p.openInventory(gui);
    }

    /**
     * Builds a yes/no screen: a question in slot 4, a lime-pane yes button in 11 and a red-pane no
     * button in 15. Clicks are routed by title. With a red accent, the border panes share the no
     * button's material, so a click on the border acts like no.
     */
    private void openConfirm(Player p, String title, String question, String yesText, String noText, String extraData, Material accent) {
        Inventory gui = menu(27, title);
        border(gui, 27, accent);
        gui.setItem(4, item(Material.PAPER, question));
        ItemStack yes = item(Material.LIME_STAINED_GLASS_PANE, msg("GUI.TeamConfirmYes", p), yesText);
        // Attaches the payload as a hidden "data:" lore line on the yes button, where onClick's
        // extractData reads it back.
        if (extraData != null) {
            ItemMeta m = yes.getItemMeta();
            // Copied into an ArrayList so a line can be appended. The lore is never null here
            // because yesText was passed as lore.
            List<String> lore = new ArrayList<>(m.getLore());
            lore.add("\u00a78data:" + extraData);
            m.setLore(lore);
            yes.setItemMeta(m);
        }
        gui.setItem(11, yes);
        gui.setItem(15, item(Material.RED_STAINED_GLASS_PANE, msg("GUI.TeamConfirmNo", p), noText));
        p.openInventory(gui);
    }

    /**
     * Without a team, the question's %CLAN% becomes an empty string.
     */
    public void openConfirmDelete(Player p) {
        String clan = findClan(p.getUniqueId().toString());
        openConfirm(p, msg("GUI.TeamConfirmDelete", p),
                msg("GUI.TeamDeleteQuestion", p).replace("%CLAN%", clan != null ? clan : ""),
                msg("GUI.TeamDeleteYes", p), msg("GUI.TeamDeleteNo", p), null, Material.RED_STAINED_GLASS_PANE);
    }

    public void openConfirmLeave(Player p) {
        openConfirm(p, msg("GUI.TeamConfirmLeave", p), msg("GUI.TeamLeaveQuestion", p),
                msg("GUI.TeamLeaveYes", p), msg("GUI.TeamLeaveNo", p), null, Material.ORANGE_STAINED_GLASS_PANE);
    }

    /**
     * A null claimId means every claim. The two cases use different titles, and onClick accepts
     * both. The id travels to the click handler on the yes button.
     */
    public void openConfirmUnclaim(Player p, String claimId) {
        String title = claimId == null ? msg("GUI.TeamConfirmUnclaim", p) : msg("GUI.TeamConfirmUnclaimOne", p);
        String question = claimId == null
                ? msg("GUI.TeamUnclaimAllQuestion", p)
                : msg("GUI.TeamUnclaimOneQuestion", p).replace("%ID%", claimId);
        openConfirm(p, title, question,
                claimId == null ? msg("GUI.TeamUnclaimYesAll", p) : msg("GUI.TeamUnclaimYesOne", p),
                msg("GUI.TeamUnclaimNo", p), claimId, Material.RED_STAINED_GLASS_PANE);
    }

    /**
     * The title is the flags prefix, "#" and the claim id. The click handler parses the id back
     * out of the title.
     */
    public void openClaimFlags(Player p, String clanName, String claimId) {
        Inventory gui = menu(45, msg("GUI.TeamFlags", p) + "#" + claimId);
        border(gui, 45);

        gui.setItem(4, item(Material.FILLED_MAP, msg("GUI.TeamClaimFlagsTitle", p).replace("%ID%", claimId), msg("GUI.TeamClaimFlagsLore", p)));

        // Eight slots, so at most eight flags are shown in the order of ClaimFlags.values().
        int[] slots = {19, 20, 21, 22, 23, 24, 25, 29};
        int i = 0;
        for (ClaimFlags flag : ClaimFlags.values()) {
            if (i >= slots.length) break;
            boolean value = ClaimFlags.getFlag(plugin, clanName, claimId, flag);
            ItemStack toggle = item(value ? Material.LIME_DYE : Material.GRAY_DYE,
                    (value ? "\u00a7a\u2713 " : "\u00a7c\u2717 ") + "\u00a7f" + flag.getDisplayName(plugin),
                    flag.getDescription(plugin),
                    "",
                    value ? msg("GUI.TeamFlagActivated", p) : msg("GUI.TeamFlagDeactivated", p),
                    msg("GUI.TeamFlagClickToggle", p),
                    "\u00a78flag:" + flag.name());
            gui.setItem(slots[i], toggle);
            i++;
        }

        gui.setItem(40, item(Material.ARROW, msg("GUI.Back", p)));
        p.openInventory(gui);
    }

    // --- Helpers ---

    private Inventory menu(int size, String title) {
        // The holder has to exist before createInventory, which takes it as owner. The new
        // inventory is then handed back to the holder through attach, so isMenu can recognise it
        // later.
        MenuHolder holder = new MenuHolder(MENU_ID);
        Inventory inventory = Bukkit.createInventory(holder, size, title);
        holder.attach(inventory);
        return inventory;
    }

    /**
     * Drops pending chat markers and stored pages. Without this, a player who leaves mid-prompt
     * would have their first chat line after rejoining taken as menu input.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        pendingCreateChat.remove(uuid);
        pendingInviteChat.remove(uuid);
        memberPages.remove(uuid);
        trustedPages.remove(uuid);
    }

    @EventHandler
    public void onDrag(InventoryDragEvent e) {
        // Checks the top inventory, so any drag is cancelled while a team menu is open, even one
        // over the player's own slots.
        if (MenuHolder.isMenu(e.getView().getTopInventory(), MENU_ID)) e.setCancelled(true);
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        // Uses a pattern variable; clicks by non-player entities are ignored.
        if (!(e.getWhoClicked() instanceof Player p)) return;
        if (!MenuHolder.isMenu(e.getView().getTopInventory(), MENU_ID)) return;

        String t = e.getView().getTitle();
        // Cancelled before the clicked-inventory check, so clicks in the player's own inventory,
        // such as shift-clicks into the menu, are blocked too.
        e.setCancelled(true);

        // Only clicks in the menu itself trigger actions.
        if (e.getClickedInventory() != e.getView().getTopInventory()) return;
        ItemStack c = e.getCurrentItem();
        // Empty slots and items without meta carry no action.
        if (c == null || !c.hasItemMeta()) return;

        // Titles are rebuilt on every click in the clicking player's language so they match what
        // the open methods wrote. The first branch that matches wins. Member detail and flags
        // match by prefix because their titles carry a suffix.
        String T_MAIN = msg("GUI.TeamMain", p);
        String T_CREATE = msg("GUI.TeamCreate", p);
        String T_MEMBERS = msg("GUI.TeamMembers", p);
        String T_MEMBER = msg("GUI.TeamMemberPrefix", p);
        String T_TRUSTED = msg("GUI.TeamTrusted", p);
        String T_LAND = msg("GUI.TeamLand", p);
        String T_CONFIRM_UNCLAIM = msg("GUI.TeamConfirmUnclaim", p);
        String T_CONFIRM_UNCLAIM_ONE = msg("GUI.TeamConfirmUnclaimOne", p);
        String T_CONFIRM_DELETE = msg("GUI.TeamConfirmDelete", p);
        String T_CONFIRM_LEAVE = msg("GUI.TeamConfirmLeave", p);
        String T_FLAGS = msg("GUI.TeamFlags", p);

        if (t.equals(T_MAIN)) {
            // The main screen is dispatched purely by the clicked item's material.
            if (c.getType() == Material.PLAYER_HEAD) later(p, () -> openMembers(p));
            else if (c.getType() == Material.GRASS_BLOCK) later(p, () -> openLand(p));
            else if (c.getType() == Material.NAME_TAG) later(p, () -> openTrusted(p));
            else if (c.getType() == Material.BARRIER) later(p, () -> openConfirmDelete(p));
            else if (c.getType() == Material.OAK_DOOR) later(p, () -> openConfirmLeave(p));
        }
        // --- Create ---
        else if (t.equals(T_CREATE)) {
            if (c.getType() == Material.EMERALD) {
                // Closes the menu and asks for a name. The next chat line goes to handleChat
                // through the pending marker.
                p.closeInventory();
                p.sendMessage(plugin.getMessages().getWithPrefix("TeamGUI.EnterName", p));
                pendingCreateChat.put(p.getUniqueId(), "create");
            }
        }
        // --- Members ---
        else if (t.equals(T_MEMBERS)) {
            // Both the back button and the paging buttons are arrows, so the slot decides which
            // was clicked.
            if (isBack(c) && e.getSlot() == 52) {
                later(p, () -> openMain(p));
                return;
            }
            if (c.getType() == Material.ARROW && e.getSlot() == 48) {
                // For example, a stored page of 2 requests page 1. A missing entry gives -1, which
                // openMembers clamps to 0.
                int pg = memberPages.getOrDefault(p.getUniqueId(), 0) - 1;
                later(p, () -> openMembers(p, pg));
                return;
            }
            if (c.getType() == Material.ARROW && e.getSlot() == 50) {
                int pg = memberPages.getOrDefault(p.getUniqueId(), 0) + 1;
                later(p, () -> openMembers(p, pg));
                return;
            }
            // The typed name is later passed to the team invite command, run as this player.
            if (c.getType() == Material.NAME_TAG) {
                p.closeInventory();
                p.sendMessage(plugin.getMessages().getWithPrefix("TeamGUI.EnterPlayerName", p));
                pendingInviteChat.put(p.getUniqueId(), "invite");
                return;
            }
            // Compares directly with the stored leader, so the admin permission honoured by
            // isClanLeader does not open member details here. A leader clicking their own head
            // gets nothing.
            if (c.getType() == Material.PLAYER_HEAD) {
                String targetUuid = getUuidFromHead(c);
                if (targetUuid == null) return;
                String clan = findClan(p.getUniqueId().toString());
                boolean viewerIsLeader = clan != null && p.getUniqueId().toString().equals(
                        plugin.getDataManager().getData().getString("Clans." + clan + ".leader"));
                if (viewerIsLeader && !targetUuid.equals(p.getUniqueId().toString()))
                    later(p, () -> openMemberDetail(p, targetUuid));
            }
        }
        // --- Member Detail ---
        else if (t.startsWith(T_MEMBER)) {
            if (isBack(c)) {
                later(p, () -> openMembers(p));
                return;
            }
            // Gets the target name by removing the prefix from the title, matching how
            // openMemberDetail built it.
            String targetName = t.replace(T_MEMBER, "");
            if (c.getType() == Material.LIME_DYE) {
                p.closeInventory();
                // Runs as the clicking player. The member list is then reopened a tick later.
                Bukkit.dispatchCommand(p, "team promote " + targetName);
                later(p, () -> openMembers(p));
            } else if (c.getType() == Material.RED_DYE) {
                p.closeInventory();
                Bukkit.dispatchCommand(p, "team demote " + targetName);
                later(p, () -> openMembers(p));
            } else if (c.getType() == Material.BARRIER) {
                p.closeInventory();
                Bukkit.dispatchCommand(p, "team kick " + targetName);
                later(p, () -> openMembers(p));
            }
        }
        // --- Trusted ---
        else if (t.equals(T_TRUSTED)) {
            // Mirrors the member list: the back arrow is in 52 and the page arrows are in 48 and
            // 50.
            if (isBack(c) && e.getSlot() == 52) {
                later(p, () -> openMain(p));
                return;
            }
            if (c.getType() == Material.ARROW && e.getSlot() == 48) {
                int pg = trustedPages.getOrDefault(p.getUniqueId(), 0) - 1;
                later(p, () -> openTrusted(p, pg));
                return;
            }
            if (c.getType() == Material.ARROW && e.getSlot() == 50) {
                int pg = trustedPages.getOrDefault(p.getUniqueId(), 0) + 1;
                later(p, () -> openTrusted(p, pg));
                return;
            }
            // Only leaders, officers or admins may add trusted players. A player with no team
            // passes the check and is still prompted.
            if (c.getType() == Material.NAME_TAG) {
                String clan = findClan(p.getUniqueId().toString());
                p.closeInventory();
                if (clan != null && !isClanLeaderOrOfficer(p, clan)) {
                    denied(p);
                    return;
                }
                p.sendMessage(plugin.getMessages().getWithPrefix("TeamGUI.EnterPlayerName", p));
                pendingInviteChat.put(p.getUniqueId(), "trust");
                return;
            }
            // Removal goes straight to the claim manager rather than through a command, after the
            // same role check used for adding.
            if (c.getType() == Material.PLAYER_HEAD) {
                String targetUuid = getUuidFromHead(c);
                if (targetUuid != null) {
                    String clan = findClan(p.getUniqueId().toString());
                    if (clan != null && !isClanLeaderOrOfficer(p, clan)) {
                        p.closeInventory();
                        denied(p);
                        return;
                    }
                    if (clan != null) {
                        plugin.getTeamClaimManager().removeTrusted(clan, targetUuid);
                        OfflinePlayer op = Bukkit.getOfflinePlayer(UUID.fromString(targetUuid));
                        p.sendMessage(plugin.getMessages().getWithPrefix("TeamClaim.Untrusted", p)
                                .replace("%PLAYER%", op.getName() != null ? op.getName() : "???"));
                    }
                    later(p, () -> openTrusted(p));
                }
            }
        }
        // --- Land ---
        else if (t.equals(T_LAND)) {
            // Any arrow means back, since this screen has only one arrow.
            if (isBack(c)) {
                later(p, () -> openMain(p));
                return;
            }
            if (c.getType() == Material.GOLDEN_AXE) {
                p.closeInventory();
                // Stops if the player already carries a wand, so repeated clicks don't hand out
                // more.
                for (ItemStack it : p.getInventory().getContents()) {
                    if (TeamClaimListener.isWand(it)) {
                        p.sendMessage(plugin.getMessages().getWithPrefix("TeamClaim.WandAlreadyHave", p));
                        return;
                    }
                }
                // addItem returns whatever did not fit. Those leftovers are dropped at the
                // player's feet.
                for (ItemStack rest : p.getInventory().addItem(TeamClaimListener.createWand(p)).values())
                    p.getWorld().dropItemNaturally(p.getLocation(), rest);
                p.sendMessage(plugin.getMessages().getWithPrefix("TeamClaim.WandGiven", p));
            } else if (c.getType() == Material.BARRIER) {
                later(p, () -> openConfirmUnclaim(p, null));
            } else if (c.getType() == Material.FILLED_MAP) {
                // Reads the claim id from the hidden data line. A right-click asks to unclaim it;
                // any other click opens its flags, which needs a team.
                String claimId = extractData(c);
                if (claimId == null) return;
                String clan = findClan(p.getUniqueId().toString());
                if (e.isRightClick()) {
                    later(p, () -> openConfirmUnclaim(p, claimId));
                } else if (clan != null) {
                    later(p, () -> openClaimFlags(p, clan, claimId));
                }
            }
        }
        // --- Confirm Delete ---
        else if (t.equals(T_CONFIRM_DELETE)) {
            // Deletion itself is left to the team delete command.
            if (c.getType() == Material.LIME_STAINED_GLASS_PANE) {
                p.closeInventory();
                Bukkit.dispatchCommand(p, "team delete");
            } else if (c.getType() == Material.RED_STAINED_GLASS_PANE) {
                later(p, () -> openMain(p));
            }
        }
        // --- Confirm Leave ---
        else if (t.equals(T_CONFIRM_LEAVE)) {
            if (c.getType() == Material.LIME_STAINED_GLASS_PANE) {
                p.closeInventory();
                Bukkit.dispatchCommand(p, "team leave");
            } else if (c.getType() == Material.RED_STAINED_GLASS_PANE) {
                later(p, () -> openMain(p));
            }
        }
        // --- Confirm Unclaim ---
        else if (t.equals(T_CONFIRM_UNCLAIM) || t.equals(T_CONFIRM_UNCLAIM_ONE)) {
            // Unclaiming needs the leader or the admin permission; officers are refused. Without a
            // team, nothing is removed and the land screen is simply requested again.
            if (c.getType() == Material.LIME_STAINED_GLASS_PANE) {
                String clan = findClan(p.getUniqueId().toString());
                if (clan != null && !isClanLeader(p, clan)) {
                    p.closeInventory();
                    denied(p);
                    return;
                }
                if (clan != null) {
                    // Only the single-claim confirmation carries a data line, so null here means
                    // remove everything.
                    String extra = extractData(c);
                    if (extra != null) {
                        plugin.getTeamClaimManager().removeClaim(clan, extra);
                        p.sendMessage(plugin.getMessages().getWithPrefix("TeamClaim.UnclaimedId", p).replace("%ID%", extra));
                    } else {
                        plugin.getTeamClaimManager().removeAllClaims(clan);
                        p.sendMessage(plugin.getMessages().getWithPrefix("TeamClaim.Unclaimed", p));
                    }
                    // Runs after either kind of removal so the claim index is rebuilt.
                    plugin.getTeamClaimManager().invalidateClaimIndex();
                }
                later(p, () -> openLand(p));
            } else if (c.getType() == Material.RED_STAINED_GLASS_PANE) {
                later(p, () -> openLand(p));
            }
        }
        // --- Claim Flags ---
        else if (t.startsWith(T_FLAGS)) {
            if (isBack(c)) {
                later(p, () -> openLand(p));
                return;
            }

            // Only toggle items carry a flag line, so clicks on the border or the info map do
            // nothing.
            String flagData = extractLoreValue(c, "\u00a78flag:");
            if (flagData != null) {
                String clan = findClan(p.getUniqueId().toString());
                // For example, the flags prefix followed by "#3" gives "3". Every "#" in the
                // remainder is removed.
                String claimId = t.replace(T_FLAGS, "").replace("#", "").trim();
                if (clan != null && !isClanLeaderOrOfficer(p, clan)) {
                    p.closeInventory();
                    denied(p);
                    return;
                }
                if (clan != null) {
                    try {
                        // valueOf throws IllegalArgumentException for an unknown name. That toggle
                        // is skipped, but the screen is still reopened.
                        ClaimFlags flag = ClaimFlags.valueOf(flagData);
                        boolean current = ClaimFlags.getFlag(plugin, clan, claimId, flag);
                        ClaimFlags.setFlag(plugin, clan, claimId, flag, !current);
                    } catch (IllegalArgumentException ignored) {
                    }
                    later(p, () -> openClaimFlags(p, clan, claimId));
                }
            }
        }
    }

    /**
     * Returns true when the message was consumed as menu input. remove() makes each prompt
     * single-use. The create prompt is checked first, so if both prompts are pending, a pending
     * invite waits for the next line.
     */
    public boolean handleChat(Player player, String message) {
        String pending = pendingCreateChat.remove(player.getUniqueId());
        if (pending != null) {
            // runTask moves the command to the main server thread, where Bukkit expects commands
            // to be dispatched. This keeps the method usable from an asynchronous chat callback.
            Bukkit.getScheduler().runTask(plugin, () -> {
                Bukkit.dispatchCommand(player, "team create " + message.trim());
                // Waits five ticks, then opens the main menu only if the player is now found in a
                // team.
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    if (findClan(player.getUniqueId().toString()) != null) openMain(player);
                }, 5L);
            });
            return true;
        }

        String inviteAction = pendingInviteChat.remove(player.getUniqueId());
        if (inviteAction != null) {
            String name = message.trim();
            Bukkit.getScheduler().runTask(plugin, () -> {
                // The prompt marker is already gone, so after a not-found reply the player has to
                // click the button again.
                Player target = plugin.resolvePlayer(name);
                if (target == null) {
                    player.sendMessage(plugin.getMessages().getWithPrefix("TeamGUI.PlayerNotFoundRetry", player));
                    return;
                }
                if (inviteAction.equals("invite")) {
                    // The command receives the typed name, not the resolved player's name.
                    Bukkit.dispatchCommand(player, "team invite " + name);
                } else if (inviteAction.equals("trust")) {
                    Bukkit.dispatchCommand(player, "team trust " + name);
                }
            });
            return true;
        }

        return false;
    }

    /**
     * The admin permission counts as leadership of every team.
     */
    public boolean isClanLeader(Player player, String clan) {
        if (player.hasPermission("muteessentials.clan.admin")) return true;
        return player.getUniqueId().toString().equals(
                plugin.getDataManager().getData().getString("Clans." + clan + ".leader"));
    }

    /**
     * Leadership, including the admin case, is checked first, then the officer list.
     */
    public boolean isClanLeaderOrOfficer(Player player, String clan) {
        if (isClanLeader(player, clan)) return true;
        return plugin.getDataManager().getData().getStringList("Clans." + clan + ".officers")
                .contains(player.getUniqueId().toString());
    }

    private void denied(Player player) {
        player.sendMessage(plugin.getMessages().getWithPrefix("ClanSystem.NoPermissionInClan", player));
    }

    /**
     * Scans every team under "Clans" in key order and returns the first one whose leader, officers
     * or members contain the UUID. Returns null if there is no Clans section or no match.
     */
    public String findClan(String uuid) {
        var data = plugin.getDataManager().getData();
        var clans = data.getConfigurationSection("Clans");
        if (clans == null) return null;
        for (String name : clans.getKeys(false)) {
            if (uuid.equals(data.getString("Clans." + name + ".leader"))
                    || data.getStringList("Clans." + name + ".officers").contains(uuid)
                    || data.getStringList("Clans." + name + ".members").contains(uuid))
                return name;
        }
        return null;
    }

    /**
     * Anyone who is neither leader nor officer is labelled a member, whether or not they are
     * listed.
     */
    private String getRoleName(String uuid, String clan, Player p) {
        var data = plugin.getDataManager().getData();
        if (uuid.equals(data.getString("Clans." + clan + ".leader"))) return msg("GUI.TeamRoleLeader", p);
        if (data.getStringList("Clans." + clan + ".officers").contains(uuid)) return msg("GUI.TeamRoleOfficer", p);
        return msg("GUI.TeamRoleMember", p);
    }

    /**
     * Returns null for non-skull items and for heads with no owner.
     */
    private String getUuidFromHead(ItemStack item) {
        if (item.getItemMeta() instanceof SkullMeta sm && sm.getOwningPlayer() != null)
            return sm.getOwningPlayer().getUniqueId().toString();
        return null;
    }

    private String extractData(ItemStack item) {
        return extractLoreValue(item, "\u00a78data:");
    }

    /**
     * Returns the rest of the first lore line that starts with the prefix; for example, a data
     * line ending in "2" gives "2". Returns null if no line matches.
     */
    private String extractLoreValue(ItemStack item, String prefix) {
        if (item == null || !item.hasItemMeta()) return null;
        List<String> lore = item.getItemMeta().getLore();
        if (lore == null) return null;
        for (String l : lore)
            if (l.startsWith(prefix)) return l.substring(prefix.length());
        return null;
    }

    private String msg(String key) {
        return plugin.getMessages().get(key);
    }

    private String msg(String key, Player p) {
        return plugin.getMessages().get(key, p);
    }

    /**
     * Closes the menu now and runs the next step one tick later. Bukkit advises against opening or
     * closing inventories directly inside a click event.
     */
    private void later(Player p, Runnable r) {
        p.closeInventory();
        Bukkit.getScheduler().runTaskLater(plugin, r, 1L);
    }

    /**
     * Any arrow counts as back. Screens that also have page arrows add a slot check in onClick.
     */
    private boolean isBack(ItemStack i) {
        return i != null && i.getType() == Material.ARROW;
    }

    private ItemStack item(Material m, String name, String... lore) {
        ItemStack i = new ItemStack(m);
        ItemMeta meta = i.getItemMeta();
        meta.setDisplayName(name);
        // With no lore arguments, the item keeps its default lore.
        if (lore.length > 0) meta.setLore(List.of(lore));
        i.setItemMeta(meta);
        return i;
    }

    private void border(Inventory gui, int size) {
        border(gui, size, Material.BLACK_STAINED_GLASS_PANE);
    }

    /**
     * Fills the top and bottom rows plus the first and last column of each middle row. For 45
     * slots: 0–8, 36–44, and the pairs 9/17, 18/26, 27/35. The size is expected to be a multiple
     * of nine.
     */
    private void border(Inventory gui, int size, Material pane) {
        ItemStack p = item(pane, " ");
        int rows = size / 9;
        for (int i = 0; i < 9; i++) gui.setItem(i, p);
        for (int i = size - 9; i < size; i++) gui.setItem(i, p);
        for (int row = 1; row < rows - 1; row++) {
            gui.setItem(row * 9, p);
            gui.setItem(row * 9 + 8, p);
        }
    }
}
