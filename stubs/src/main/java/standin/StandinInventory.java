// Stand-in server's inventory: slots of item stacks with a holder, a title for its views,
// the players viewing it, and a location when a block holds it.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class StandinInventory implements Inventory {
    final ItemStack[] items;
    private final InventoryHolder holder;
    final String title;
    /** Where the block holding this inventory stands; null for other inventories. */
    public Location location;
    final List<HumanEntity> viewers = new ArrayList<>();

    public StandinInventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    /** The slots addItem fills (all of them, except in a player's inventory). */
    int storageSize() {
        return items.length;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    /** The item in the slot itself (changes to it change the slot), null when empty. */
    @Override
    public ItemStack getItem(int index) {
        return items[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < add.length; i++) {
            ItemStack item = add[i];
            // Null entries are skipped here, where Bukkit rejects them with an
            // IllegalArgumentException.
            if (item == null || item.getType().isAir()) continue;
            int left = item.getAmount();
            int max = item.getMaxStackSize();
            for (int s = 0; s < storageSize() && left > 0; s++) {
                ItemStack here = items[s];
                if (here != null && here.isSimilar(item) && here.getAmount() < max) {
                    int move = Math.min(left, max - here.getAmount());
                    here.setAmount(here.getAmount() + move);
                    left -= move;
                }
            }
            for (int s = 0; s < storageSize() && left > 0; s++) {
                if (items[s] == null) {
                    ItemStack put = item.clone();
                    put.setAmount(Math.min(left, max));
                    items[s] = put;
                    left -= put.getAmount();
                }
            }
            if (left > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(left);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    @Override
    public ItemStack[] getContents() {
        return Arrays.copyOf(items, items.length);
    }

    @Override
    public int firstEmpty() {
        for (int s = 0; s < storageSize(); s++) if (items[s] == null) return s;
        return -1;
    }

    @Override
    public void clear() {
        Arrays.fill(items, null);
    }

    @Override
    public List<HumanEntity> getViewers() {
        return new ArrayList<>(viewers);
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public Location getLocation() {
        return location == null ? null : location.clone();
    }
}
