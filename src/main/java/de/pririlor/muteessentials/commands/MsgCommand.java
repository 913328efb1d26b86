/*
 * Routes private messages between players and queues them in storage when the recipient cannot
 * receive them live. onCommand checks the permission, the arguments and the mute state. It then
 * either looks up the stored reply partner for /r or resolves the typed name asynchronously for
 * /msg; both paths end in send, which picks live delivery or an offline entry. The replyTargets
 * map is shared by the commands, live delivery and the quit cleanup, and holds only UUIDs. onJoin
 * delivers stored messages to the joining player after a short delay.
 */
package de.pririlor.muteessentials.commands;

import de.pririlor.muteessentials.MuteEssentials;
import de.pririlor.muteessentials.storage.StorageManager;
import de.pririlor.muteessentials.utils.MessageManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Private messages: /msg <player> <text> and /r <text>. A message to a player who is offline, or
 * vanished and hidden from the sender, is stored and delivered when they next join.
 */
public class MsgCommand implements CommandExecutor, TabCompleter, Listener {

    private final MuteEssentials plugin;
    // Whom /r answers: the last player each player wrote to or heard from. In memory only.
    private final Map<UUID, UUID> replyTargets = new HashMap<>();

    public MsgCommand(MuteEssentials plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        MessageManager messages = plugin.getMessages();

        if (!(sender instanceof Player player)) {
            sender.sendMessage(messages.getWithPrefix("General.OnlyPlayers"));
            return true;
        }

        if (!player.hasPermission(plugin.getConfig().getString("Msg.Permission", "muteessentials.msg"))) {
            player.sendMessage(messages.getWithPrefix("General.NoPermission", player));
            return true;
        }

        // The command name, not the label, so config aliases of /r still reply.
        boolean reply = command.getName().equalsIgnoreCase("r");
        // Example: /r hi passes with one argument, while /msg X fails with only the name.
        if (reply ? args.length < 1 : args.length < 2) {
            player.sendMessage(messages.getWithPrefix(reply ? "Msg.ReplyUsage" : "Msg.Usage", player));
            return true;
        }

        // Muted players cannot whisper either; same check and text as in chat.
        if (plugin.isMuted(player)) {
            sendMuted(player);
            return true;
        }

        if (reply) {
            UUID partner = replyTargets.get(player.getUniqueId());
            if (partner == null) {
                player.sendMessage(messages.getWithPrefix("Msg.NoReplyTarget", player));
                return true;
            }
            // The partner may have gone offline since, in which case send stores the text instead.
            Player online = Bukkit.getPlayer(partner);
            OfflinePlayer target = online != null ? online : Bukkit.getOfflinePlayer(partner);
            // If the server knows no name for the partner, the UUID string is shown instead.
            send(player, target, target.getName() != null ? target.getName() : partner.toString(), String.join(" ", args), true);
            return true;
        }

        String text = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        // The typed name is what the sender is told about a target they cannot see.
        plugin.resolveOfflinePlayerAsync(args[0], target -> send(player, target, args[0], text, false));
        return true;
    }

    /**
     * Both /msg and /r end here; reply is true only for /r and relaxes the visibility rule for
     * live delivery.
     */
    private void send(Player from, OfflinePlayer target, String targetName, String text, boolean reply) {
        MessageManager messages = plugin.getMessages();
        // The callback may run a tick later; a sender who left meanwhile sends nothing.
        if (!from.isOnline()) return;

        if (target.getUniqueId().equals(from.getUniqueId())) {
            from.sendMessage(messages.getWithPrefix("General.CannotTargetSelf", from));
            return;
        }
        Player online = target.getPlayer();
        // An offline account that never joined gets not-found, so messages are only stored for
        // players the server has seen.
        if (online == null && !target.hasPlayedBefore()) {
            from.sendMessage(messages.getWithPrefix("General.PlayerNotFound", from));
            return;
        }
        // The opt-out check runs before both delivery and storage, so a player who refuses
        // messages gets neither. The sender sees the real name only when they may see the target
        // online.
        if (!plugin.acceptsPrivateMessages(target.getUniqueId())) {
            from.sendMessage(messages.getWithPrefix("Msg.TargetDisabled", from)
                    .replace("%PLAYER%", online != null && plugin.maySee(from, online) ? plugin.nameFor(from, online) : targetName));
            return;
        }

        // A vanished player the sender may not see is treated as offline, so /msg does not give
        // them away. /r reaches an online partner of the conversation either way, so a vanished
        // player who wrote first gets the answer.
        if (online != null && online.isOnline() && (reply || plugin.maySee(from, online))) {
            online.sendMessage(messages.get("Msg.Received", online)
                    .replace("%PLAYER%", plugin.nameFor(online, from))
                    .replace("%MESSAGE%", text));
            from.sendMessage(messages.get("Msg.Sent", from)
                    .replace("%PLAYER%", plugin.nameFor(from, online))
                    .replace("%MESSAGE%", text));
            // Each side's /r now answers the other.
            replyTargets.put(from.getUniqueId(), online.getUniqueId());
            replyTargets.put(online.getUniqueId(), from.getUniqueId());
            return;
        }

        // The stored sender name is the one everyone may see (the nick, if set).
        plugin.getStorage().addOfflineMessage(target.getUniqueId(), plugin.plainDisplayNameOf(from), text);
        from.sendMessage(messages.getWithPrefix("Msg.SentOffline", from)
                .replace("%PLAYER%", targetName)
                .replace("%MESSAGE%", text));
        // The recipient's own entry is left alone, so a hidden recipient's /r is not redirected to
        // this sender.
        replyTargets.put(from.getUniqueId(), target.getUniqueId());
    }

    /**
     * Reads the mute entry straight from the data file, so the refusal for whispers uses the same
     * text as the refusal in chat.
     */
    private void sendMuted(Player player) {
        MessageManager messages = plugin.getMessages();
        FileConfiguration data = plugin.getDataManager().getData();
        String uuid = player.getUniqueId().toString();
        String reason = data.getString("MutedPlayers." + uuid + ".reason",
                messages.get("General.UnknownReason", player));
        // unmuteTime is in epoch milliseconds; -1 means permanent.
        long unmuteTime = data.getLong("MutedPlayers." + uuid + ".unmuteTime");
        String remaining = unmuteTime == -1L ? messages.get("General.Permanent", player)
                : messages.formatDuration(Math.max(0, (unmuteTime - System.currentTimeMillis()) / 1000), player);
        player.sendMessage(messages.getWithPrefix("MuteSystem.ChatBlocked", player)
                .replace("%REASON%", reason)
                .replace("%REMAINING%", remaining));
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Delivered a second after the join, below the join messages. A player who leaves before
        // that keeps the messages stored.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The online check comes before takeOfflineMessages, so messages are only fetched for
            // a player still there to read them.
            if (!player.isOnline()) return;
            List<StorageManager.OfflineMessage> stored = plugin.getStorage().takeOfflineMessages(player.getUniqueId());
            if (stored.isEmpty()) return;
            MessageManager messages = plugin.getMessages();
            player.sendMessage(messages.getWithPrefix("Msg.OfflineHeader", player)
                    .replace("%COUNT%", String.valueOf(stored.size())));
            // A new formatter per delivery, since SimpleDateFormat is not thread-safe; the pattern
            // uses the server's default time zone, and timestamp is read as epoch milliseconds.
            SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm");
            for (StorageManager.OfflineMessage message : stored) {
                player.sendMessage(messages.get("Msg.OfflineEntry", player)
                        .replace("%TIME%", format.format(new Date(message.timestamp())))
                        .replace("%PLAYER%", message.sender())
                        .replace("%MESSAGE%", message.message()));
            }
        }, 20L);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Only the quitter's own entry is dropped; other players' entries that point at them
        // remain and lead to offline delivery.
        replyTargets.remove(event.getPlayer().getUniqueId());
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        List<String> completions = new ArrayList<>();
        // Only the name of /msg is completed; the text and /r are free.
        if (args.length == 1 && !command.getName().equalsIgnoreCase("r")) {
            completions.addAll(plugin.visibleNamesFor(sender));
            String partial = args[0].toLowerCase();
            completions.removeIf(s -> !s.toLowerCase().startsWith(partial));
        }
        return completions;
    }
}
