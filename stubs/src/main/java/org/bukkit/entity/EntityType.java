// Stand-in for Bukkit's EntityType: the kinds of entities, with the API type that stands for each.
package org.bukkit.entity;

public enum EntityType {
    /**
     * Bukkit gives each kind its own class (Arrow, Creeper, Cow...), but here they share
     * Projectile, Monster or Animals, or are null.
     */
    PLAYER(Player.class), ITEM(Item.class), ITEM_FRAME(ItemFrame.class), PAINTING(Painting.class), TNT(TNTPrimed.class),
    ARROW(Projectile.class), FIREBALL(Projectile.class), SMALL_FIREBALL(Projectile.class),
    WITHER_SKULL(Projectile.class), TNT_MINECART(null), END_CRYSTAL(null), FALLING_BLOCK(null), CREEPER(Monster.class),
    ZOMBIE(Monster.class), SKELETON(Monster.class), ENDERMAN(Monster.class), WITHER(Monster.class),
    GHAST(Monster.class), ENDER_DRAGON(null), COW(Animals.class), PIG(Animals.class), SHEEP(Animals.class),
    VILLAGER(null), SNOW_GOLEM(null);

    private final Class<? extends Entity> entityClass;

    EntityType(Class<? extends Entity> entityClass) {
        this.entityClass = entityClass;
    }

    public Class<? extends Entity> getEntityClass() {
        return entityClass;
    }
}
