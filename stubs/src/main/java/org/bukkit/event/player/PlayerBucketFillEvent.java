// Stand-in for Bukkit's PlayerBucketFillEvent: a player scoops a fluid up; the block still holds it.
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class PlayerBucketFillEvent extends PlayerBucketEvent {
    public PlayerBucketFillEvent(Player who, Block block, Material bucket) {
        super(who, block, bucket);
    }
}
