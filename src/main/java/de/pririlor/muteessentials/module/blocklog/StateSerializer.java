/*
 * Static conversions between world objects and the plain strings stored in block-log entries.
 * captureState and applyState round-trip container contents and sign text. encodeHanging writes
 * the string that removeHanging and spawnHanging read back. All item arrays pass through
 * serializeItemsForLog and deserializeItemsForLog. Input that does not parse is skipped rather
 * than thrown.
 */
package de.pririlor.muteessentials.module.blocklog;

import de.pririlor.muteessentials.utils.SafeItemInput;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.Art;
import org.bukkit.Bukkit;
import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Rotation;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.Container;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Painting;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * Turns block state, hanging entities and item lists into text for the block log, and back.
 * Container state is "C:" plus the items, sign state is "S:" plus the front and the back side
 * separated by ";". Item lists are Base64, so they never contain the "||" that separates the two
 * halves of a container snapshot.
 */
public final class StateSerializer {

    /**
     * The prefix tells applyState which kind of state follows. It is checked with startsWith and
     * stripped before decoding.
     */
    private static final String CONTAINER = "C:";
    private static final String SIGN = "S:";

    private StateSerializer() {
    }

    /**
     * The block's container contents or sign text, or "" for any other block and for an empty
     * container.
     */
    public static String captureState(Block block) {
        // Passing false asks Bukkit for the live state rather than a copy, so reading the contents
        // does not take a snapshot first.
        BlockState state = block.getState(false);
        if (state instanceof Container container) {
            ItemStack[] items = inventoryOf(container).getContents();
            // One non-air item is enough to store the whole array, slot positions included. A
            // container holding only air returns an empty string, the same as a plain block.
            for (ItemStack item : items) {
                if (item != null && !item.getType().isAir()) return CONTAINER + serializeItemsForLog(items);
            }
            return "";
        }
        if (state instanceof Sign sign) {
            return SIGN + encodeSide(sign.getSide(Side.FRONT)) + ";" + encodeSide(sign.getSide(Side.BACK));
        }
        return "";
    }

    /**
     * Puts captured container contents or sign text back into the block. Data that does not fit
     * the block, or cannot be read, is ignored.
     */
    public static void applyState(Block block, String stateData) {
        if (stateData == null) return;
        if (stateData.startsWith(CONTAINER)) {
            ItemStack[] items = containerItems(stateData);
            // If the items cannot be read or the block is no longer a container, the call ends
            // before the inventory is cleared.
            if (items == null || !(block.getState() instanceof Container container)) return;
            // A chest half gets only its own 27 slots, not the inventory of the whole double chest.
            Inventory inventory = inventoryOf(container);
            // Clearing first empties the slots that were empty when captured. The loop stops at
            // the shorter length, so 54 stored items put into a 27-slot chest half fill only slots
            // 0 to 26.
            inventory.clear();
            for (int i = 0; i < items.length && i < inventory.getSize(); i++) {
                inventory.setItem(i, items[i]);
            }
        } else if (stateData.startsWith(SIGN)) {
            if (!(block.getState() instanceof Sign sign)) return;
            // The limit of -1 keeps empty trailing fields. A semicolon cannot occur inside a side,
            // because the text is Base64 and the other fields are colour names and true or false.
            String[] sides = stateData.substring(SIGN.length()).split(";", -1);
            if (sides.length != 2) return;
            // The back is decoded only if the front succeeded. The edits reach the block only
            // through update, forced and without physics, so a failed decode never changes the
            // world.
            if (decodeSide(sign.getSide(Side.FRONT), sides[0]) && decodeSide(sign.getSide(Side.BACK), sides[1])) {
                sign.update(true, false);
            }
        }
    }

    /** The items of a captured container state, or null if the state is no container state. */
    public static ItemStack[] containerItems(String stateData) {
        if (stateData == null || !stateData.startsWith(CONTAINER)) return null;
        return deserializeItemsForLog(stateData.substring(CONTAINER.length()));
    }

    /**
     * Entity type and facing, then for an item frame its rotation and item, for a painting its
     * art, all separated by ";".
     */
    public static String encodeHanging(Hanging hanging) {
        // For example, an item frame facing north with rotation NONE becomes
        // ITEM_FRAME;NORTH;NONE; followed by the Base64 of a one-element item array. A painting
        // adds its art key instead, so paintings have three fields and frames four.
        StringBuilder encoded = new StringBuilder(hanging.getType().name())
                .append(';').append(hanging.getFacing().name());
        if (hanging instanceof ItemFrame frame) {
            encoded.append(';').append(frame.getRotation().name())
                    .append(';').append(serializeItemsForLog(new ItemStack[] { frame.getItem() }));
        } else if (hanging instanceof Painting painting) {
            encoded.append(';').append(painting.getArt().getKey());
        }
        return encoded.toString();
    }

    /**
     * Removes the hanging entity of the encoded type and facing in this block space; with several,
     * the one closest to the block's centre.
     */
    public static void removeHanging(Block block, String encoded) {
        String[] parts = encoded.split(";", -1);
        if (parts.length < 2) return;
        // The search box reaches 0.5 in each direction from the centre, which covers exactly this
        // one block space.
        Location centre = block.getLocation().add(0.5, 0.5, 0.5);
        Hanging match = null;
        double best = Double.MAX_VALUE;
        for (Entity entity : block.getWorld().getNearbyEntities(centre, 0.5, 0.5, 0.5)) {
            if (!(entity instanceof Hanging hanging)) continue;
            if (!hanging.getType().name().equals(parts[0]) || !hanging.getFacing().name().equals(parts[1])) continue;
            // Squared distance is enough for comparing. On a tie, the entity found first is kept.
            double distance = hanging.getLocation().distanceSquared(centre);
            if (distance < best) {
                best = distance;
                match = hanging;
            }
        }
        if (match != null) match.remove();
    }

    /** Spawns the encoded hanging entity in this block space. */
    public static void spawnHanging(Block block, String encoded) {
        String[] parts = encoded.split(";", -1);
        if (parts.length < 2) return;
        EntityType type;
        BlockFace facing;
        try {
            // If either name is not in its enum, the call ends without spawning.
            type = EntityType.valueOf(parts[0]);
            facing = BlockFace.valueOf(parts[1]);
        } catch (IllegalArgumentException e) {
            return;
        }
        Class<? extends Entity> entityClass = type.getEntityClass();
        // Only hanging entity types are spawned. Any other entity type in the text is ignored.
        if (entityClass == null || !Hanging.class.isAssignableFrom(entityClass)) return;
        Hanging hanging = (Hanging) block.getWorld().spawn(block.getLocation(), entityClass);
        // The art is set before the facing and forced. An unknown or missing key leaves the
        // painting with whatever art it spawned with.
        if (hanging instanceof Painting painting && parts.length >= 3) {
            NamespacedKey key = NamespacedKey.fromString(parts[2]);
            Art art = key == null ? null : Registry.ART.get(key);
            if (art != null) painting.setArt(art, true);
        }
        // Passing true forces this facing even when the placement check would reject it.
        hanging.setFacingDirection(facing, true);
        // A frame needs both the rotation in parts[2] and the item in parts[3]. With fewer fields,
        // neither is applied.
        if (hanging instanceof ItemFrame frame && parts.length >= 4) {
            try {
                frame.setRotation(Rotation.valueOf(parts[2]));
            } catch (IllegalArgumentException ignored) {
                // Unknown rotation: the frame keeps its default.
            }
            ItemStack[] items = deserializeItemsForLog(parts[3]);
            // Only the first element is used, which matches the one-element array encodeHanging
            // writes. A stored air slot comes back as null.
            if (items != null && items.length > 0) frame.setItem(items[0], false);
        }
    }

    /**
     * Base64 of the item array written through a BukkitObjectOutputStream; air is stored as an
     * empty slot. Returns "" if the items cannot be written.
     */
    public static String serializeItemsForLog(ItemStack[] items) {
        // Works on a new array, so the caller's array is left unchanged.
        ItemStack[] copy = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) {
            copy[i] = items[i] == null || items[i].getType().isAir() ? null : items[i];
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (BukkitObjectOutputStream out = new BukkitObjectOutputStream(bytes)) {
            out.writeObject(copy);
        } catch (IOException e) {
            Bukkit.getLogger().warning("[MuteEssentials] BlockLog could not store items: " + e.getMessage());
            return "";
        }
        // Base64 output uses only letters, digits, +, / and =. None of these is used as a
        // separator.
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /** The inverse of serializeItemsForLog; null if the text cannot be read. */
    public static ItemStack[] deserializeItemsForLog(String data) {
        if (data == null || data.isEmpty()) return null;
        // Bad Base64 makes the decoder throw IllegalArgumentException. The catch turns this into
        // null like any other read failure.
        try (SafeItemInput in = new SafeItemInput(new ByteArrayInputStream(Base64.getDecoder().decode(data)))) {
            return in.readObject() instanceof ItemStack[] items ? items : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static Inventory inventoryOf(Container container) {
        // Both capture and apply go through this method, so for a chest the slot indices always
        // refer to the same 27-slot half.
        return container instanceof Chest chest ? chest.getBlockInventory() : container.getInventory();
    }

    /** Four Base64 lines, the dye colour and the glow flag, separated by ",". */
    private static String encodeSide(SignSide side) {
        StringBuilder encoded = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            // Each line is Base64, so commas and semicolons written on the sign cannot break the
            // field split.
            encoded.append(Base64.getEncoder().encodeToString(side.getLine(i).getBytes(StandardCharsets.UTF_8))).append(',');
        }
        DyeColor color = side.getColor();
        // A missing colour leaves the fifth field empty, and decodeSide then leaves the colour as
        // it is.
        return encoded.append(color == null ? "" : color.name()).append(',').append(side.isGlowingText()).toString();
    }

    private static boolean decodeSide(SignSide side, String encoded) {
        String[] parts = encoded.split(",", -1);
        // Exactly six fields are expected: four lines, the colour and the glow flag. An unknown
        // colour name also returns false through the catch.
        if (parts.length != 6) return false;
        try {
            for (int i = 0; i < 4; i++) {
                side.setLine(i, new String(Base64.getDecoder().decode(parts[i]), StandardCharsets.UTF_8));
            }
            if (!parts[4].isEmpty()) side.setColor(DyeColor.valueOf(parts[4]));
        } catch (IllegalArgumentException e) {
            return false;
        }
        // parseBoolean returns false for anything other than true, ignoring case. A damaged flag
        // therefore turns the glow off instead of failing.
        side.setGlowingText(Boolean.parseBoolean(parts[5]));
        return true;
    }
}
