// Stand-in server's player inventory: storage 0-35 (hotbar 0-8), boots 36, leggings 37,
// chestplate 38, helmet 39, off hand 40; the main hand is the held hotbar slot.
package standin;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Inventory for a player with 41 slots; the hands go through a helper that turns an empty slot
 * into an air stack, while the armor getters return the raw slot, which is null when empty.
 */
public class StandinPlayerInventory extends StandinInventory implements PlayerInventory {
    int heldSlot;

    StandinPlayerInventory(HumanEntity owner) {
        super(owner, 41, "Inventory");
    }

    @Override
    int storageSize() {
        return 36;
    }

    @Override
    public HumanEntity getHolder() {
        return (HumanEntity) super.getHolder();
    }

    /** The item in the slot, or an empty (air) stack. */
    private ItemStack at(int slot) {
        return items[slot] != null ? items[slot] : new ItemStack(Material.AIR, 0);
    }

    @Override
    public ItemStack getItemInMainHand() {
        return at(heldSlot);
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(heldSlot, item);
    }

    @Override
    public ItemStack getItemInOffHand() {
        return at(40);
    }

    @Override
    public void setItemInOffHand(ItemStack item) {
        setItem(40, item);
    }

    @Override
    public ItemStack getHelmet() {
        return items[39];
    }

    @Override
    public void setHelmet(ItemStack item) {
        setItem(39, item);
    }

    @Override
    public ItemStack getChestplate() {
        return items[38];
    }

    @Override
    public void setChestplate(ItemStack item) {
        setItem(38, item);
    }

    @Override
    public ItemStack getLeggings() {
        return items[37];
    }

    @Override
    public void setLeggings(ItemStack item) {
        setItem(37, item);
    }

    @Override
    public ItemStack getBoots() {
        return items[36];
    }

    @Override
    public void setBoots(ItemStack item) {
        setItem(36, item);
    }
}
