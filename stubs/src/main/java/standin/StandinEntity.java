// Stand-in server's non-player entities: dropped items, item frames and paintings, kept in their world.
package standin;

import java.util.UUID;

import org.bukkit.Art;
import org.bukkit.Location;
import org.bukkit.Rotation;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Painting;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;

public abstract class StandinEntity implements Entity {
    StandinWorld world;
    Location location;
    private final UUID id = UUID.randomUUID();
    private final EntityType type;
    private final StandinDataContainer data = new StandinDataContainer();

    StandinEntity(StandinWorld world, Location location, EntityType type) {
        this.world = world;
        this.location = new Location(world, location.getX(), location.getY(), location.getZ());
        this.type = type;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public StandinWorld getWorld() {
        return world;
    }

    @Override
    public boolean teleport(Location to) {
        world.entities.remove(this);
        world = (StandinWorld) to.getWorld();
        location = to.clone();
        world.entities.add(this);
        return true;
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public void remove() {
        world.entities.remove(this);
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public String toString() {
        return type + "{" + StandinWorld.where(location) + "}";
    }

    static final class DroppedItem extends StandinEntity implements Item {
        private ItemStack stack;

        DroppedItem(StandinWorld world, Location location, ItemStack stack) {
            super(world, location, EntityType.ITEM);
            this.stack = stack;
        }

        @Override
        public ItemStack getItemStack() {
            return stack;
        }

        @Override
        public void setItemStack(ItemStack stack) {
            this.stack = stack.clone();
        }
    }

    /** A hanging entity sits in its block, against the side of the block it hangs on. */
    abstract static class HangingEntity extends StandinEntity implements Hanging {
        private BlockFace facing = BlockFace.SOUTH;
        private final int bx;
        private final int by;
        private final int bz;

        HangingEntity(StandinWorld world, Location location, EntityType type) {
            super(world, location, type);
            bx = location.getBlockX();
            by = location.getBlockY();
            bz = location.getBlockZ();
            place();
        }

        private void place() {
            location = new Location(world, bx + 0.5 - facing.getModX() * 0.46875, by + 0.5 - facing.getModY() * 0.46875,
                    bz + 0.5 - facing.getModZ() * 0.46875);
        }

        @Override
        public BlockFace getFacing() {
            return facing;
        }

        @Override
        public boolean setFacingDirection(BlockFace face, boolean force) {
            // The face is taken as given and true is always returned, ignoring force; Bukkit
            // returns false, changing nothing, when force is false and the entity would have no
            // block to hang on.
            facing = face;
            place();
            return true;
        }
    }

    static final class Frame extends HangingEntity implements ItemFrame {
        private ItemStack item;
        private Rotation rotation = Rotation.NONE;

        Frame(StandinWorld world, Location location) {
            super(world, location, EntityType.ITEM_FRAME);
        }

        @Override
        public ItemStack getItem() {
            return item == null ? null : item.clone();
        }

        @Override
        public void setItem(ItemStack item, boolean playSound) {
            this.item = item == null ? null : item.clone();
        }

        @Override
        public Rotation getRotation() {
            return rotation;
        }

        @Override
        public void setRotation(Rotation rotation) {
            this.rotation = rotation;
        }
    }

    static final class Picture extends HangingEntity implements Painting {
        private Art art = Art.KEBAB;

        Picture(StandinWorld world, Location location) {
            super(world, location, EntityType.PAINTING);
        }

        @Override
        public Art getArt() {
            return art;
        }

        @Override
        public boolean setArt(Art art, boolean force) {
            // Any art is set and true returned here, ignoring force; Bukkit returns false without
            // changing the art when force is false and the new art does not fit the space.
            this.art = art;
            return true;
        }
    }
}
