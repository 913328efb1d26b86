// Stand-in for Bukkit's PlayerBucketEmptyEvent: a player pours out a bucket; the block is not filled yet.
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class PlayerBucketEmptyEvent extends PlayerBucketEvent {
    public PlayerBucketEmptyEvent(Player who, Block block, Material bucket) {
        super(who, block, bucket);
    }
}
