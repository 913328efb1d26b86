/*
 * Hooks outgoing player-info packets through ProtocolLib and, while overhead nicks are switched
 * on, edits the packet's underlying object before it is sent. register installs the adapter, and
 * each send calls rewrite. rewrite locates the entry list with findEntryListField, rebuilds each
 * record whose profile has a cached nick using renameProfile and canonicalConstructor, then writes
 * the new list back. The dumped flag is shared by all sends, so the structure dump runs at most
 * once per instance and only while debug is on. Profile reads try record-style accessors first and
 * fall back to bean getters.
 */
package de.pririlor.muteessentials.listener;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;

import de.pririlor.muteessentials.MuteEssentials;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Rewrites the tab-list {@code PLAYER_INFO} packet to show cached overhead nicks.
 * It scans the packet handle for a {@code List<record{…, GameProfile, …}>}, swaps only the
 * GameProfile component to a renamed profile (same UUID and properties), and writes
 * it back via the all-args constructor. Failures are caught so a mismatch only leaves
 * the packet unchanged instead of erroring on each packet.
 */
public class NickProtocolListener {

    /**
     * Source of the feature switch, the debug option, the logger and the nick cache lookup used on
     * every send.
     */
    private final MuteEssentials plugin;
    /**
     * compareAndSet lets exactly one sending thread win, so the dump is logged once even when
     * packets are sent concurrently.
     */
    private final AtomicBoolean dumped = new AtomicBoolean(false);

    public NickProtocolListener(MuteEssentials plugin) {
        this.plugin = plugin;
    }

    /**
     * Each call adds another adapter to the protocol manager.
     */
    public void register() {
        final MuteEssentials me = plugin;
        ProtocolLibrary.getProtocolManager().addPacketListener(
                new PacketAdapter(plugin, ListenerPriority.NORMAL, PacketType.Play.Server.PLAYER_INFO) {
                    @Override
                    public void onPacketSending(PacketEvent event) {
                        // Checked on every send, so toggling the setting takes effect without
                        // registering again.
                        if (!me.nickOverheadEnabled()) return;
                        // Read per packet from the plugin config, with false as the default.
                        boolean debug = me.getConfig().getBoolean("PrefixSystem.NickDebug", false);
                        Object nms = event.getPacket().getHandle();
                        if (nms == null) return;
                        // Runs before rewrite, so the dump shows the packet as built rather than
                        // as edited.
                        if (debug && dumped.compareAndSet(false, true)) dumpStructure(me, nms);
                        // Any reflective error stops here, so the packet is sent unchanged and
                        // nothing is thrown back into the send path.
                        try {
                            rewrite(me, nms, debug);
                        } catch (Throwable t) {
                            if (debug) me.getLogger().warning("[nickdebug] rewrite failed: " + t);
                        }
                    }
                });
    }

    private void rewrite(MuteEssentials me, Object nms, boolean debug) throws Exception {
        Field listField = findEntryListField(nms);
        if (listField == null) {
            if (debug) me.getLogger().info("[nickdebug] no entry list field found");
            return;
        }
        listField.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<Object> entries = (List<Object>) listField.get(nms);
        // A null or empty list has nothing to rename.
        if (entries == null || entries.isEmpty()) return;

        // Built alongside the original, with the same size and order, so the packet is only
        // touched when at least one entry changed.
        List<Object> out = new ArrayList<>(entries.size());
        boolean changed = false;
        for (Object entry : entries) {
            Object replacement = entry;
            try {
                // Null and non-record entries are copied through as they are.
                if (entry != null && entry.getClass().isRecord()) {
                    RecordComponent[] comps = entry.getClass().getRecordComponents();
                    Object[] vals = new Object[comps.length];
                    int profileIdx = -1;
                    // Values are read in declaration order, which is the order the constructor
                    // call below expects. If several components match the name suffix, the last
                    // one is used.
                    for (int i = 0; i < comps.length; i++) {
                        vals[i] = comps[i].getAccessor().invoke(entry);
                        if (comps[i].getType().getName().endsWith("GameProfile")) profileIdx = i;
                    }
                    if (profileIdx >= 0 && vals[profileIdx] != null) {
                        Object gp = vals[profileIdx];
                        UUID id = profileId(gp);
                        // A null nick means the player has no cached nick, so the entry keeps its
                        // original profile.
                        String nick = id == null ? null : me.getOverheadNickCached(id);
                        if (nick != null) {
                            vals[profileIdx] = renameProfile(gp, nick);
                            // vals is passed as the full argument array, so its length and order
                            // must match the chosen constructor.
                            Constructor<?> ctor = canonicalConstructor(entry.getClass(), comps.length);
                            ctor.setAccessible(true);
                            replacement = ctor.newInstance(vals);
                            changed = true;
                            if (debug) me.getLogger().info("[nickdebug] rewrote " + id + " -> " + nick);
                        }
                    }
                }
            } catch (Throwable t) {
                if (debug) {
                    // Reflective calls wrap the real exception, so its cause is reported together
                    // with its top stack frame.
                    Throwable cause = t.getCause() != null ? t.getCause() : t;
                    String at = cause.getStackTrace().length > 0
                            ? String.valueOf(cause.getStackTrace()[0]) : "?";
                    me.getLogger().warning("[nickdebug] entry rewrite failed: " + cause + " @ " + at);
                }
                // A failing entry falls back to the original, so one bad record does not drop or
                // alter the other entries.
                replacement = entry;
            }
            out.add(replacement);
        }

        if (!changed) return; // list is the same objects we read; no write-back needed
        try {
            // First try to rebind the field to the new list.
            listField.set(nms, out);
        } catch (Throwable t) {
            try {
                // Fallback: the field cannot be rebound — mutate the existing list in place.
                // If the list is unmodifiable, set throws, and the packet keeps its original
                // entries.
                for (int i = 0; i < out.size(); i++) entries.set(i, out.get(i));
            } catch (Throwable t2) {
                if (debug) me.getLogger().warning("[nickdebug] write-back failed: field=" + t + " list=" + t2);
            }
        }
    }

    /** A declared field whose value is a List whose elements are records with a GameProfile component. */
    private Field findEntryListField(Object nms) {
        // Only fields declared on the packet class itself are scanned. The first match in
        // reflection order wins.
        for (Field f : nms.getClass().getDeclaredFields()) {
            if (!List.class.isAssignableFrom(f.getType())) continue;
            try {
                f.setAccessible(true);
                Object v = f.get(nms);
                if (!(v instanceof List<?> l)) continue;
                // An empty or all-null list never matches, so a packet with no entries yields no
                // field.
                for (Object o : l) {
                    if (o == null) continue;
                    if (o.getClass().isRecord() && hasGameProfileComponent(o.getClass())) return f;
                    break; // sampled the first non-null only
                }
            } catch (Throwable ignored) {
            }
        }
        // rewrite treats null as "nothing to do" and leaves the packet alone.
        return null;
    }

    private boolean hasGameProfileComponent(Class<?> record) {
        for (RecordComponent rc : record.getRecordComponents()) {
            // Matching on the class-name suffix means authlib is never referenced at compile time.
            if (rc.getType().getName().endsWith("GameProfile")) return true;
        }
        return false;
    }

    /**
     * Returns the first declared constructor whose arity equals the component count, otherwise the
     * first declared constructor of any arity. If that one's arity differs, newInstance throws and
     * the per-entry catch keeps the original entry.
     */
    private Constructor<?> canonicalConstructor(Class<?> record, int params) {
        for (Constructor<?> c : record.getDeclaredConstructors()) {
            if (c.getParameterCount() == params) return c;
        }
        return record.getDeclaredConstructors()[0];
    }

    /** New {@code GameProfile} with the real id/properties but the nick as name (reflective). */
    private Object renameProfile(Object gp, String nick) throws Exception {
        Class<?> gpc = gp.getClass();
        UUID id = profileId(gp);
        Object props = profileProperties(gp);
        // Throws ClassNotFoundException when authlib is not loaded, and the caller's per-entry
        // catch then keeps the entry unchanged.
        Class<?> pmClass = Class.forName("com.mojang.authlib.properties.PropertyMap");
        try {
            // Constructor taking (UUID, String, PropertyMap).
            return gpc.getConstructor(UUID.class, String.class, pmClass).newInstance(id, nick, props);
        } catch (NoSuchMethodException e) {
            // Constructor taking (UUID, String); copy the properties into the new profile's map.
            Object renamed = gpc.getConstructor(UUID.class, String.class).newInstance(id, nick);
            // If copying fails, the renamed profile is still returned, possibly without the
            // original properties.
            try {
                Object dst = profileProperties(renamed);
                Class<?> multimap = Class.forName("com.google.common.collect.Multimap");
                // putAll is looked up by its Multimap parameter type, and the source map is passed
                // as is.
                dst.getClass().getMethod("putAll", multimap).invoke(dst, props);
            } catch (Throwable ignored) {
            }
            return renamed;
        }
    }

    /**
     * Tries the record accessor id() first, then the getter getId(). Any other failure propagates
     * to the caller.
     */
    private UUID profileId(Object gp) throws Exception {
        try {
            return (UUID) gp.getClass().getMethod("id").invoke(gp);
        } catch (NoSuchMethodException e) {
            return (UUID) gp.getClass().getMethod("getId").invoke(gp);
        }
    }

    /**
     * Same fallback order as profileId: properties() first, then getProperties().
     */
    private Object profileProperties(Object gp) throws Exception {
        try {
            return gp.getClass().getMethod("properties").invoke(gp);
        } catch (NoSuchMethodException e) {
            return gp.getClass().getMethod("getProperties").invoke(gp);
        }
    }

    /**
     * Never throws. It returns "?" when neither accessor works and is used only to build dump
     * text.
     */
    private String profileName(Object gp) {
        try { return (String) gp.getClass().getMethod("name").invoke(gp); }
        catch (Throwable e) {
            try { return (String) gp.getClass().getMethod("getName").invoke(gp); }
            catch (Throwable e2) { return "?"; }
        }
    }

    /** Logs the packet's fields and the first list entry's record components once, for debugging. */
    private void dumpStructure(MuteEssentials me, Object nms) {
        // The whole dump shares one try block, so a failure on any field ends the rest of the
        // output with a single warning.
        try {
            me.getLogger().info("[nickdump] packet = " + nms.getClass().getName());
            for (Field f : nms.getClass().getDeclaredFields()) {
                f.setAccessible(true);
                Object v = f.get(nms);
                me.getLogger().info("[nickdump] field " + f.getName() + " : "
                        + f.getType().getName() + " = " + summarize(v));
                if (v instanceof List<?> l && !l.isEmpty()) {
                    Object first = null;
                    // Uses the first non-null element, the same element findEntryListField
                    // samples.
                    for (Object o : l) if (o != null) { first = o; break; }
                    me.getLogger().info("[nickdump]   list size=" + l.size()
                            + " first=" + (first == null ? "allNull" : first.getClass().getName()));
                    if (first != null && first.getClass().isRecord()) {
                        for (RecordComponent rc : first.getClass().getRecordComponents()) {
                            Object cv = null;
                            // A component that cannot be read is logged as "null".
                            try { cv = rc.getAccessor().invoke(first); } catch (Throwable ignored) {}
                            me.getLogger().info("[nickdump]     comp " + rc.getName()
                                    + " : " + rc.getType().getName() + " = " + summarize(cv));
                        }
                    }
                }
            }
        } catch (Throwable t) {
            me.getLogger().warning("[nickdump] failed: " + t);
        }
    }

    /**
     * Produces one line per value: profiles by name and id, strings, numbers, booleans and UUIDs
     * by their own text, lists by size, and anything else by class name.
     */
    private String summarize(Object v) {
        if (v == null) return "null";
        String cn = v.getClass().getName();
        if (cn.endsWith("GameProfile")) {
            try { return "GameProfile(name=" + profileName(v) + ", id=" + profileId(v) + ")"; }
            catch (Throwable t) { return "GameProfile?"; }
        }
        if (v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof UUID) {
            return "" + v;
        }
        if (v instanceof List<?> l) return "List(size=" + l.size() + ")";
        return cn;
    }
}
