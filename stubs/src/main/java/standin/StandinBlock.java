// Stand-in server's block: a position in a StandinWorld; reads and writes go to the world's block map.
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;

public final class StandinBlock implements Block {
    private final StandinWorld world;
    private final int x;
    private final int y;
    private final int z;

    StandinBlock(StandinWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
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
        return world.type(x, y, z);
    }

    @Override
    public void setType(Material type) {
        setType(type, true);
    }

    @Override
    public void setType(Material type, boolean applyPhysics) {
        // applyPhysics is ignored in this stub: the block is written without updating its
        // neighbours, unlike Bukkit, which runs physics when the flag is true.
        world.set(x, y, z, StandinBlockData.of(type));
    }

    @Override
    public BlockData getBlockData() {
        return world.data(x, y, z).clone();
    }

    public void setBlockData(BlockData data) {
        setBlockData(data, true);
    }

    @Override
    public void setBlockData(BlockData data, boolean applyPhysics) {
        // The applyPhysics flag is ignored here as well.
        world.set(x, y, z, (StandinBlockData) data);
    }

    @Override
    public StandinBlock getRelative(BlockFace face) {
        return getRelative(face.getModX(), face.getModY(), face.getModZ());
    }

    public StandinBlock getRelative(int modX, int modY, int modZ) {
        return new StandinBlock(world, x + modX, y + modY, z + modZ);
    }

    @Override
    public BlockState getState() {
        return world.state(x, y, z, true);
    }

    @Override
    public BlockState getState(boolean useSnapshot) {
        return world.state(x, y, z, useSnapshot);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandinBlock b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() {
        return ((world.getName().hashCode() * 31 + x) * 31 + y) * 31 + z;
    }

    @Override
    public String toString() {
        return "StandinBlock{" + world.getName() + " " + x + " " + y + " " + z + " " + getType() + "}";
    }
}
