// Stand-in server's meta of a player head: the owning player besides the common meta.
package standin;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Keeps a head's owner as only a UUID and a name, with no player profile or skin textures.
 * getOwningPlayer looks the UUID up and falls back to the name.
 */
public class StandinSkullMeta extends StandinItemMeta implements SkullMeta {
    private UUID owner;
    private String ownerName;

    @Override
    public OfflinePlayer getOwningPlayer() {
        if (owner == null) return null;
        OfflinePlayer byId = Bukkit.getOfflinePlayer(owner);
        // A head keeps its owner's name, so a player this server never saw still has one.
        return byId.getName() == null && ownerName != null ? Bukkit.getOfflinePlayer(ownerName) : byId;
    }

    @Override
    public boolean setOwningPlayer(OfflinePlayer player) {
        owner = player == null ? null : player.getUniqueId();
        ownerName = player == null ? null : player.getName();
        return true;
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && owner == null;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(((StandinSkullMeta) o).owner, owner);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(owner);
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> map = super.toMap();
        if (owner != null) map.put("owner", owner.toString());
        if (ownerName != null) map.put("ownerName", ownerName);
        return map;
    }

    @Override
    void readExtra(Map<?, ?> map) {
        if (map.get("owner") instanceof String s) owner = UUID.fromString(s);
        ownerName = (String) map.get("ownerName");
    }
}
