// Stand-in server's inventory view: an inventory a player has open over their own, and the
// item on their cursor.
package standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Offers only the top and bottom inventories, the player and the title.
 */
public class StandinView implements InventoryView {
    final StandinInventory top;
    final StandinPlayer player;
    ItemStack cursor;

    StandinView(StandinInventory top, StandinPlayer player) {
        this.top = top;
        this.player = player;
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    @Override
    public Inventory getBottomInventory() {
        return player.getInventory();
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    @Override
    public String getTitle() {
        return top.title;
    }
}
