// Stand-in server's block states: a block's data and tile content as taken at getState(); update()
// writes them back. Containers share the block's live inventory; a snapshot copies sign text and name.
package standin;

import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Barrel;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.Container;
import org.bukkit.block.Sign;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.inventory.Inventory;

public class StandinBlockState implements BlockState {
    final StandinWorld world;
    final int x;
    final int y;
    final int z;
    StandinBlockData data;
    final StandinWorld.Tile tile;

    StandinBlockState(StandinWorld world, int x, int y, int z, StandinBlockData data, StandinWorld.Tile tile) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.data = data;
        this.tile = tile;
    }

    /** The state for a block: a container, sign or plain state by its material. */
    public static StandinBlockState of(StandinWorld world, int x, int y, int z, StandinBlockData data, StandinWorld.Tile tile) {
        Material m = data.material;
        if (StandinWorld.isContainer(m) || StandinWorld.isSign(m)) {
            StandinWorld.Tile t = tile != null ? tile : new StandinWorld.Tile();
            if (m == Material.CHEST || m == Material.TRAPPED_CHEST) return new ChestState(world, x, y, z, data, t);
            if (m == Material.BARREL) return new BarrelState(world, x, y, z, data, t);
            if (StandinWorld.isSign(m)) return new SignState(world, x, y, z, data, t);
            return new ContainerState(world, x, y, z, data, t);
        }
        return new StandinBlockState(world, x, y, z, data, null);
    }

    @Override
    public StandinBlock getBlock() {
        return world.getBlockAt(x, y, z);
    }

    @Override
    public StandinWorld getWorld() {
        return world;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public Material getType() {
        return data.material;
    }

    @Override
    public BlockData getBlockData() {
        return data.clone();
    }

    @Override
    public boolean update() {
        return update(false, true);
    }

    /** Writes data and tile content back; without force only while the block still has this state's type. */
    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        if (world.type(x, y, z) != data.material && !force) return false;
        // The applyPhysics argument is never read, so neighbouring blocks get no physics update
        // here, whereas Bukkit applies physics after the write when it is true.
        world.set(x, y, z, data);
        StandinWorld.Tile live = world.tile(x, y, z);
        if (tile != null && live != null && live != tile) {
            live.copyTextFrom(tile);
            Inventory inv = world.state(x, y, z, false) instanceof Container c ? c.getInventory() : null;
            if (tile.inventory != null && inv != null && inv != tile.inventory) {
                for (int i = 0; i < inv.getSize() && i < tile.inventory.getSize(); i++) inv.setItem(i, tile.inventory.getItem(i));
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + world.getName() + " " + x + " " + y + " " + z + " " + data + "}";
    }

    static class ContainerState extends StandinBlockState implements Container {
        ContainerState(StandinWorld world, int x, int y, int z, StandinBlockData data, StandinWorld.Tile tile) {
            super(world, x, y, z, data, tile);
        }

        @Override
        public Inventory getInventory() {
            return tile.inventory(this);
        }

        @Override
        public void setCustomName(String name) {
            tile.rename(name);
        }
    }

    static class ChestState extends ContainerState implements Chest {
        ChestState(StandinWorld world, int x, int y, int z, StandinBlockData data, StandinWorld.Tile tile) {
            super(world, x, y, z, data, tile);
        }

        @Override
        public Inventory getBlockInventory() {
            return getInventory();
        }
    }

    static class BarrelState extends ContainerState implements Barrel {
        BarrelState(StandinWorld world, int x, int y, int z, StandinBlockData data, StandinWorld.Tile tile) {
            super(world, x, y, z, data, tile);
        }
    }

    static class SignState extends StandinBlockState implements Sign {
        SignState(StandinWorld world, int x, int y, int z, StandinBlockData data, StandinWorld.Tile tile) {
            super(world, x, y, z, data, tile);
        }

        @Override
        public SignSide getSide(Side side) {
            int s = side.ordinal();
            return new SignSide() {
                public String getLine(int index) {
                    return tile.lines[s][index];
                }

                public void setLine(int index, String line) {
                    tile.lines[s][index] = line == null ? "" : line;
                }

                public DyeColor getColor() {
                    return tile.colors[s];
                }

                public void setColor(DyeColor color) {
                    tile.colors[s] = color;
                }

                public boolean isGlowingText() {
                    return tile.glowing[s];
                }

                public void setGlowingText(boolean glowing) {
                    tile.glowing[s] = glowing;
                }
            };
        }
    }
}
