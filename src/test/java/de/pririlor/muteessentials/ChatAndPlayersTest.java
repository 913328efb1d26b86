/*
 * Each test starts a TestServer in a fresh temp folder, optionally with YAML lines that set config
 * options, and scripts players through commands. Output lines are tagged: "[-> Name]" for what a
 * player receives, "[console]", "[chat]" for the broadcast, and "[tab]", "[board]",
 * "[playerinfo]", "[header]", "[ping]" and "[view]" for other observed effects. saw checks that a
 * line appeared, while none checks that a text is absent from the last run's lines. Assertions on
 * getData() check what was stored.
 */
package de.pririlor.muteessentials;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Chat and players (jobs 6-15): chat, join/leave, private and staff messages, list, nick, vanish, ranks, placeholders. */
class ChatAndPlayersTest {
    /**
     * JUnit gives every test a new directory, so no data carries over from one test to the next.
     */
    @TempDir
    Path dir;

    /** Asserts that no line printed by the last run contains the text. */
    private static void none(TestServer s, String text) {
        // since() covers only the last run call, so none must directly follow the run it checks.
        List<String> lines = s.since();
        assertFalse(lines.stream().anyMatch(l -> l.contains(text)), "did not expect '" + text + "' in " + lines);
    }

    private static String uuid(TestServer s, String name) {
        return s.server.known(name).getUniqueId().toString();
    }

    @Test
    void chatUsesRankPrefixAndSuffixBlocksCommandsAndMutedPlayers() throws Exception {
        // Bob gets both ranks' permissions (default needs none), and the output shows vip with
        // priority 500 winning over default with 100.
        try (TestServer s = new TestServer(dir, "PrefixSystem:", "  Ranks:",
                "    vip: {permission: muteessentials.rank.vip, prefix: '&d[VIP] ', suffix: ' &7*', priority: 500}",
                "    default: {permission: '', prefix: '&7', suffix: '', priority: 100}")) {
            s.run("@join Alice");
            s.run("@join Bob");
            s.run("@perm Bob muteessentials.rank.vip");
            // A literal % must come through the chat format as typed.
            s.run("@chat Bob 100% sure");
            s.saw("[-> Alice] [VIP] Bob *: 100% sure");

            // A hidden command gets the same reply as a nonexistent one, and no "issued server
            // command" log line appears.
            s.run("@as Bob pl");
            s.saw("[-> Bob] [MuteEssentials] Unknown command.");
            none(s, "issued server command");
            s.run("@as Bob nosuchcommand");
            s.saw("[-> Bob] [MuteEssentials] Unknown command.");
            s.run("@as Bob list");
            // Two players joined out of 20 slots.
            s.saw("Players online: 2/20");

            // After the console mutes Bob, his chat is refused with the reason and nothing is
            // broadcast.
            s.run("mute Bob spam");
            s.run("@chat Bob still there?");
            s.saw("[-> Bob] [MuteEssentials] You are muted. Reason: Spam");
            none(s, "[chat]");
        }
    }

    @Test
    void joinAndLeaveLinesMotdStarterKitAndTabNames() throws Exception {
        try (TestServer s = new TestServer(dir, "ServerListMOTD:", "  Enabled: true", "  Line1: '&aHello'", "  Line2: 'World'")) {
            s.run("@ping");
            s.saw("[ping] motd: Hello");
            s.saw("[ping] motd: World");

            s.run("@join Alice");
            // On the first join the player gets the join line, the starter kit message and a tab
            // entry with the default prefix.
            s.saw("[-> Alice] [+] Alice");
            s.saw("[-> Alice] [MuteEssentials] Welcome, Alice! You received a starter kit.");
            s.saw("[tab] Alice is listed as PLAYER » Alice");
            s.run("@view Alice");
            s.saw("[view]   0: WOODEN_SWORD x1");

            s.run("@join Bob");
            // The permission is granted before Carol joins, so she has it from the start.
            s.run("@perm Carol muteessentials.nick.see");
            s.run("@join Carol");
            s.run("@perm Alice muteessentials.nick");
            s.run("@as Alice nick Shadow");
            s.saw("[tab] Alice is listed as PLAYER » Shadow");
            s.run("@quit Alice");
            // Bob sees only the nick, while Carol with nick.see and the console see the real name
            // followed by the nick.
            s.saw("[-> Bob] [-] Shadow");
            s.saw("[-> Carol] [-] Alice (Shadow)");
            s.saw("[console] [-] Alice (Shadow)");

            // On rejoin the join line uses the nick, and the starter kit is not given a second
            // time.
            s.run("@join Alice");
            s.saw("[-> Bob] [+] Shadow");
            none(s, "starter kit");
        }
    }

    @Test
    void privateMessagesRepliesToggleAndOfflineDelivery() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            s.run("@join Alice");
            s.run("@join Bob");
            s.run("@as Alice msg Bob hi bob");
            s.saw("[-> Bob] [Alice -> me] hi bob");
            s.saw("[-> Alice] [me -> Bob] hi bob");
            s.run("@as Bob r hey alice");
            s.saw("[-> Alice] [Bob -> me] hey alice");
            s.run("@as Alice msg Nobody hello");
            s.saw("[-> Alice] [MuteEssentials] Player not found.");

            s.run("@as Bob msgtoggle");
            s.saw("Private messages: off");
            // The toggle is stored as a Boolean false under Toggles.<uuid>.msg.
            assertEquals(false, s.plugin.getDataManager().getData().get("Toggles." + uuid(s, "Bob") + ".msg"));
            s.run("@as Alice msg Bob again");
            s.saw("[-> Alice] [MuteEssentials] Bob does not accept private messages.");
            // The refused message reaches Bob in no form.
            none(s, "[-> Bob]");
            // The "on" argument sets the toggle explicitly instead of flipping it.
            s.run("@as Bob msgtoggle on");

            s.run("@quit Bob");
            s.run("@as Alice msg Bob while away");
            // While Bob is offline the message is queued and the sender is told so.
            s.saw("[-> Alice] [MuteEssentials] Bob is offline. Your message will be delivered when they join.");
            s.run("@join Bob");
            // On rejoin the queued message is delivered with a count of 1.
            s.saw("[-> Bob] [MuteEssentials] Messages you received while offline: 1");
            s.saw("[Alice -> me] while away");
            s.run("@quit Bob");
            // A second rejoin must not repeat the message, so the queue is emptied once delivered.
            s.run("@join Bob");
            none(s, "while away");
        }
    }

    @Test
    void staffChatByCommandAndToggle() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            for (String name : new String[] {"Alice", "Bob", "Carol"}) s.run("@join " + name);
            s.run("@perm Alice muteessentials.staffchat");
            s.run("@perm Bob muteessentials.staffchat");
            s.run("@as Alice sc hello staff");
            s.saw("[-> Bob] [Staff] Alice: hello staff");
            // Carol has no staff chat permission and gets nothing.
            none(s, "[-> Carol]");

            // sc without text flips the staff chat mode instead of sending.
            s.run("@as Alice sc");
            s.saw("Staff chat mode enabled");
            s.run("@chat Alice secret plan");
            s.saw("[-> Bob] [Staff] Alice: secret plan");
            none(s, "[chat]");
            s.run("@as Alice sc");
            // The second sc turned the mode off, so this line goes out with the normal chat
            // format.
            s.run("@chat Alice public now");
            s.saw("[-> Carol] PLAYER » Alice: public now");

            s.run("@as Carol sc hi");
            s.saw("[-> Carol] [MuteEssentials] You do not have permission to do that.");
        }
    }

    @Test
    void listShowsNicksAndHidesVanishedPlayers() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            for (String name : new String[] {"Alice", "Bob", "Carol"}) s.run("@join " + name);
            s.run("@perm Alice muteessentials.nick");
            s.run("@perm Alice muteessentials.vanish");
            s.run("@perm Carol muteessentials.vanish.see");
            s.run("@as Alice nick Shadow");
            s.run("list");
            // The console sees real names with nicks, while Bob sees only the nick, with the list
            // in name order by the shown name.
            s.saw("[console] Alice (Shadow), Bob, Carol");
            s.run("@as Bob list");
            s.saw("[-> Bob] Bob, Carol, Shadow");

            s.run("@as Alice vanish");
            s.run("@as Bob list");
            // The vanished player is left out of both the count and the names for Bob.
            s.saw("[-> Bob] [MuteEssentials] Players online: 2/20");
            s.saw("[-> Bob] Bob, Carol");
            // Carol, who has vanish.see, still sees Shadow.
            s.run("@as Carol list");
            s.saw("[-> Carol] Bob, Carol, Shadow");
        }
    }

    @Test
    void nickUnnickHistoryAndOverheadName() throws Exception {
        // With NickOverheadName on, the nick is sent to other players as a "[playerinfo]" entry.
        try (TestServer s = new TestServer(dir, "PrefixSystem:", "  NickOverheadName: true")) {
            s.run("@join Alice");
            s.run("@join Bob");
            s.run("@perm Alice muteessentials.nick");
            s.run("@as Alice nick Ghost");
            s.saw("[-> Alice] [MuteEssentials] Your nick is now Ghost.");
            // Bob's client is told that Alice shows as Ghost.
            s.saw("[-> Bob] [playerinfo] Alice as Ghost");
            s.run("@chat Alice boo");
            s.saw("[chat] PLAYER » Ghost: boo");
            // A nick equal to another player's name is refused.
            s.run("@as Alice nick Bob");
            s.saw("This name is already in use.");
            s.run("@as Bob nick X");
            s.saw("[-> Bob] [MuteEssentials] You do not have permission to do that.");

            s.run("@quit Bob");
            s.run("@join Bob");
            // A player who joins later still receives the nick entry.
            s.saw("[-> Bob] [playerinfo] Alice as Ghost");

            s.run("@as Alice unnick");
            s.saw("[-> Alice] [MuteEssentials] Your nick was removed.");
            s.saw("[-> Bob] [playerinfo] Alice as Alice");
            String id = uuid(s, "Alice");
            // unnick removes the stored nick key entirely.
            assertNull(s.plugin.getDataManager().getData().getString("Nicknames." + id));
            List<String> history = s.plugin.getDataManager().getData().getStringList("NickHistory." + id);
            // History keeps one entry per change: the set entry ends with ";Ghost", and the
            // removal entry ends with ";;", which holds no nick.
            assertEquals(2, history.size());
            assertTrue(history.get(0).endsWith(";Ghost"), history.toString());
            assertTrue(history.get(1).endsWith(";;"), history.toString());
        }
    }

    @Test
    void nickRulesRefuseInvalidTakenReservedAndOutrankingNames() throws Exception {
        try (TestServer s = new TestServer(dir, "Nick:", "  Blacklist: [Notch]")) {
            s.run("@join Alice");
            s.run("@join Carol");
            // Carol joins and quits so her name is known while she is offline; "carol" is still
            // refused, ignoring case.
            s.run("@quit Carol");
            s.run("@join Bob");
            s.run("@perm Bob muteessentials.nick");
            s.run("@perm Alice muteessentials.nick");
            s.run("@perm Alice muteessentials.nick.rank");
            // Bob takes Ghost first, so "GHOST" counts as taken, ignoring case.
            s.run("@as Bob nick Ghost");
            // A % sign and a 33-character name are both refused as not allowed.
            for (String name : List.of("100%", "x".repeat(33))) {
                s.run("@as Alice nick " + name);
                s.saw("[-> Alice] [MuteEssentials] This nick is not allowed.");
            }
            for (String name : List.of("carol", "GHOST")) {
                s.run("@as Alice nick " + name);
                s.saw("[-> Alice] [MuteEssentials] This name is already in use.");
            }
            // The blacklisted name is refused in any case, and "Admin" is reserved as well.
            for (String name : List.of("notch", "Admin")) {
                s.run("@as Alice nick " + name);
                s.saw("[-> Alice] [MuteEssentials] This name is reserved.");
            }
            // Without nick.colors only the & signs are dropped and the code letters stay, so
            // "&c&lRed" becomes "clRed".
            s.run("@as Alice nick &c&lRed");
            s.saw("Your nick is now clRed.");
            // The rank argument "vip" is refused and "vip2" is unknown; the stored nick stays
            // clRed.
            s.run("@as Alice nick Shade vip");
            s.saw("[-> Alice] [MuteEssentials] You do not have permission to do that.");
            s.run("@as Alice nick Shade vip2");
            s.saw("Rank not found.");
            assertEquals("clRed", s.plugin.getDataManager().getData().getString("Nicknames." + uuid(s, "Alice")));

            s.run("@perm Alice muteessentials.nick.colors");
            // With colours allowed, a nick made only of codes has no visible text and is refused.
            s.run("@as Alice nick &c&l");
            s.saw("This nick is not allowed.");
            s.run("@perm Alice muteessentials.rank.vip");
            s.run("@perm Alice muteessentials.nick.bypass");
            // With rank.vip and nick.bypass, the "owner" rank argument is accepted and shows in
            // the tab name.
            s.run("@as Alice nick &cGhost owner");
            s.saw("[tab] Alice is listed as OWNER » Ghost");
            // The & code is stored already turned into a § code.
            assertEquals("§cGhost", s.plugin.getDataManager().getData().getString("Nicknames." + uuid(s, "Alice")));
        }
    }

    @Test
    void vanishHidesFromOthersAndFromJoinAndQuitLines() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            s.run("@join Alice");
            s.run("@join Bob");
            // The permission is granted before Carol joins, so she is a viewer from the start.
            s.run("@perm Carol muteessentials.vanish.see");
            s.run("@join Carol");
            s.run("@perm Alice muteessentials.vanish");
            s.run("@as Alice vanish");
            s.saw("[-> Alice] [MuteEssentials] You are now invisible.");
            // Vanishing shows Bob a quit line, while Carol, who can see vanished players, gets
            // nothing.
            s.saw("[-> Bob] [-] Alice");
            none(s, "[-> Carol]");

            // While vanished, quitting and rejoining print no lines for others.
            s.run("@quit Alice");
            none(s, "[-] Alice");
            s.run("@join Alice");
            none(s, "[+] Alice");
            // Bob is not told about Alice at all, while Carol with vanish.see is.
            none(s, "[-> Bob] [playerinfo] Alice");
            s.saw("[-> Carol] [playerinfo] Alice as Alice");
            s.run("@join Dave");
            // A player joining later is not told about the vanished player either.
            none(s, "[-> Dave] [playerinfo] Alice");

            // Unvanishing shows Bob a join line and sends Dave the entry he missed.
            s.run("@as Alice vanish");
            s.saw("[-> Bob] [+] Alice");
            s.saw("[-> Dave] [playerinfo] Alice as Alice");
            s.run("@as Bob vanish");
            s.saw("[-> Bob] [MuteEssentials] You do not have permission to do that.");
        }
    }

    @Test
    void ranksSetChatTabSidebarHeaderAndNameTags() throws Exception {
        // The tab header uses the %RANK% placeholder, which shows the viewer's rank.
        try (TestServer s = new TestServer(dir, "TabList:", "  Header: ['rank %RANK%']")) {
            s.run("@join Alice");
            s.run("@join Bob");
            s.run("@as Bob rank list");
            s.saw("[-> Bob] [MuteEssentials] You do not have permission to do that.");
            s.run("@op Alice");
            // Alice, as op, may run rank, but "king" is not a configured rank.
            s.run("@as Alice rank set Bob king");
            s.saw("[-> Alice] Rank not found.");

            // The rank is applied as the permission muteessentials.rank.vip, echoed on the
            // console, and saved under PlayerRanks.
            s.run("@as Alice rank set Bob vip");
            s.saw("[console] [LP] Set muteessentials.rank.vip to true for Bob.");
            s.saw("[-> Alice] [MuteEssentials] Bob now has the rank vip.");
            s.saw("[tab] Bob is listed as VIP » Bob");
            s.saw("[-> Bob] [header] rank VIP");
            assertEquals("vip", s.plugin.getDataManager().getData().getString("PlayerRanks." + uuid(s, "Bob")));
            s.run("@chat Bob hi");
            s.saw("[chat] VIP » Bob: hi");
            s.run("@board Alice");
            s.saw("[board] Alice: sidebar MuteEssentials");
            // Alice's own sidebar still shows PLAYER, because only Bob's rank changed.
            s.saw(" ʀᴀɴɢ : PLAYER");
            // In Alice's scoreboard, Bob's name tag carries the VIP prefix and LIGHT_PURPLE
            // colour.
            s.saw("[board] Alice: tag 9499_vip 'VIP » ' '' LIGHT_PURPLE Bob");

            s.run("@as Alice rank remove Bob vip");
            s.saw("[console] [LP] Unset muteessentials.rank.vip for Bob.");
            s.saw("[tab] Bob is listed as PLAYER » Bob");
            s.run("@board Bob");
            // After the removal, Bob's own sidebar falls back to PLAYER.
            s.saw(" ʀᴀɴɢ : PLAYER");

            // A new rank takes the old rank's permission away.
            s.run("@as Alice rank set Bob premium");
            s.run("@as Alice rank set Bob vip");
            s.saw("[console] [LP] Unset muteessentials.rank.premium for Bob.");
        }
    }

    @Test
    void placeholderApiExpansion() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            s.run("@join Alice");
            s.run("@perm Alice muteessentials.rank.vip");
            // The placeholders are joined by "|" so one line shows every result; the last one is
            // unknown.
            s.run("papi parse Alice %muteessentials_rank%|%muteessentials_rank_raw%|%muteessentials_online%"
                    + "|%muteessentials_vanished%|%muteessentials_kd%|%muteessentials_nope%");
            // An unknown placeholder is left as literal text.
            s.saw("[console] VIP|vip|1|false|0|%muteessentials_nope%");
            // The default prefix starts with its §8 separator colour and is cut at the separator all the same.
            s.run("@join Bob");
            s.run("papi parse Bob %muteessentials_rank%");
            assertTrue(s.since().contains("[console] PLAYER"), "cut before the separator: " + s.since());
        }
    }

    @Test
    void advancementBroadcastUsesNickAndSkipsVanished() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            s.run("@join Alice");
            s.run("@join Bob");
            s.run("@perm Alice muteessentials.nick");
            s.run("@perm Alice muteessentials.vanish");
            s.run("@as Alice nick Shadow");
            // The advancement line uses the nick, not the real name.
            s.run("@advance Alice story/mine_stone");
            s.saw("[-> Bob] Shadow has made the advancement [story/mine_stone]");
            s.run("@as Alice vanish");
            // While vanished, the same advancement is announced to no one.
            s.run("@advance Alice story/mine_stone");
            none(s, "has made the advancement");
        }
    }
}
