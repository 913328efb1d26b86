// Stand-in for Bukkit's Material: the block and item types this server knows (those the plug-in and its config name, and common ones).
package org.bukkit;

import java.util.Locale;
import java.util.Set;

import org.bukkit.block.data.BlockData;

public enum Material implements Keyed {
    // blocks that also have an item form
    AIR, STONE, COBBLESTONE, BEDROCK, DIRT, COARSE_DIRT, ROOTED_DIRT, DIRT_PATH, FARMLAND, GRASS_BLOCK, MUD, SAND,
    GRAVEL, GLASS, GLASS_PANE, OBSIDIAN, NETHERRACK, END_STONE, SPONGE, SNOW_BLOCK, SNOW, MAGMA_BLOCK, BLUE_TERRACOTTA,
    RED_TERRACOTTA, IRON_BLOCK, DIAMOND_BLOCK, OAK_LOG, BIRCH_LOG, OAK_PLANKS, OAK_LEAVES, OAK_SAPLING, OAK_SLAB,
    STONE_SLAB, OAK_STAIRS, STONE_STAIRS, OAK_FENCE, OAK_FENCE_GATE, OAK_DOOR, IRON_DOOR, OAK_TRAPDOOR, OAK_SIGN,
    OAK_HANGING_SIGN, OAK_BUTTON, STONE_BUTTON, LEVER, OAK_PRESSURE_PLATE, STONE_PRESSURE_PLATE, LADDER, TORCH,
    SOUL_TORCH, REDSTONE_TORCH, LANTERN, SOUL_LANTERN, CHAIN, RAIL, POWERED_RAIL, TRIPWIRE_HOOK, REPEATER, COMPARATOR,
    PISTON, STICKY_PISTON, OBSERVER, DISPENSER, DROPPER, HOPPER, CHEST, TRAPPED_CHEST, ENDER_CHEST, BARREL, FURNACE,
    BLAST_FURNACE, SMOKER, BREWING_STAND, LECTERN, CRAFTING_TABLE, ANVIL, TNT, BARRIER, CAMPFIRE, SOUL_CAMPFIRE, CACTUS,
    SUGAR_CANE, BAMBOO, KELP, SEAGRASS, DEAD_BUSH, SHORT_GRASS, TALL_GRASS, FERN, LARGE_FERN, DANDELION, POPPY,
    SUNFLOWER, LILAC, ROSE_BUSH, PEONY, PITCHER_PLANT, TORCHFLOWER, RED_MUSHROOM, BROWN_MUSHROOM, LILY_PAD, VINE,
    HANGING_ROOTS, FROGSPAWN, POINTED_DRIPSTONE, MOSS_CARPET, PALE_MOSS_CARPET, WHITE_CARPET, RED_CARPET, WHEAT,
    NETHER_WART, FLOWER_POT, CANDLE, WHITE_BED, RED_BED, WHITE_BANNER, PLAYER_HEAD, ZOMBIE_HEAD, SKELETON_SKULL,
    SHULKER_BOX, WHITE_SHULKER_BOX, ORANGE_SHULKER_BOX, MAGENTA_SHULKER_BOX, LIGHT_BLUE_SHULKER_BOX, YELLOW_SHULKER_BOX,
    LIME_SHULKER_BOX, PINK_SHULKER_BOX, GRAY_SHULKER_BOX, LIGHT_GRAY_SHULKER_BOX, CYAN_SHULKER_BOX, PURPLE_SHULKER_BOX,
    BLUE_SHULKER_BOX, BROWN_SHULKER_BOX, GREEN_SHULKER_BOX, RED_SHULKER_BOX, BLACK_SHULKER_BOX, WHITE_WOOL, ORANGE_WOOL,
    MAGENTA_WOOL, LIGHT_BLUE_WOOL, YELLOW_WOOL, LIME_WOOL, PINK_WOOL, GRAY_WOOL, LIGHT_GRAY_WOOL, CYAN_WOOL,
    PURPLE_WOOL, BLUE_WOOL, BROWN_WOOL, GREEN_WOOL, RED_WOOL, BLACK_WOOL, WHITE_STAINED_GLASS_PANE,
    ORANGE_STAINED_GLASS_PANE, MAGENTA_STAINED_GLASS_PANE, LIGHT_BLUE_STAINED_GLASS_PANE, YELLOW_STAINED_GLASS_PANE,
    LIME_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE, LIGHT_GRAY_STAINED_GLASS_PANE, PURPLE_STAINED_GLASS_PANE,
    RED_STAINED_GLASS_PANE, BLACK_STAINED_GLASS_PANE,
    // blocks without an item form
    CAVE_AIR(Kind.BLOCK), VOID_AIR(Kind.BLOCK), WATER(Kind.BLOCK), LAVA(Kind.BLOCK), FIRE(Kind.BLOCK),
    SOUL_FIRE(Kind.BLOCK), POWDER_SNOW(Kind.BLOCK), WALL_TORCH(Kind.BLOCK), SOUL_WALL_TORCH(Kind.BLOCK),
    REDSTONE_WALL_TORCH(Kind.BLOCK), OAK_WALL_SIGN(Kind.BLOCK), OAK_WALL_HANGING_SIGN(Kind.BLOCK),
    WHITE_WALL_BANNER(Kind.BLOCK), PLAYER_WALL_HEAD(Kind.BLOCK), ZOMBIE_WALL_HEAD(Kind.BLOCK),
    SKELETON_WALL_SKULL(Kind.BLOCK), REDSTONE_WIRE(Kind.BLOCK), MOVING_PISTON(Kind.BLOCK), PISTON_HEAD(Kind.BLOCK),
    KELP_PLANT(Kind.BLOCK), TALL_SEAGRASS(Kind.BLOCK), CARROTS(Kind.BLOCK), POTATOES(Kind.BLOCK), BEETROOTS(Kind.BLOCK),
    MELON_STEM(Kind.BLOCK), PUMPKIN_STEM(Kind.BLOCK), ATTACHED_MELON_STEM(Kind.BLOCK),
    ATTACHED_PUMPKIN_STEM(Kind.BLOCK), TORCHFLOWER_CROP(Kind.BLOCK), PITCHER_CROP(Kind.BLOCK),
    SWEET_BERRY_BUSH(Kind.BLOCK), BAMBOO_SAPLING(Kind.BLOCK), POTTED_POPPY(Kind.BLOCK),
    // items
    ARROW(Kind.ITEM), BOOK(Kind.ITEM), WRITABLE_BOOK(Kind.ITEM), PAPER(Kind.ITEM), CLOCK(Kind.ITEM), COMPASS(Kind.ITEM),
    FILLED_MAP(Kind.ITEM), EMERALD(Kind.ITEM), DIAMOND(Kind.ITEM), IRON_INGOT(Kind.ITEM), GOLD_INGOT(Kind.ITEM),
    COAL(Kind.ITEM), STICK(Kind.ITEM), REDSTONE(Kind.ITEM), ENDER_PEARL(Kind.ITEM), EXPERIENCE_BOTTLE(Kind.ITEM),
    FLINT_AND_STEEL(Kind.ITEM), NAME_TAG(Kind.ITEM), SHIELD(Kind.ITEM), BOW(Kind.ITEM), MINECART(Kind.ITEM),
    CHEST_MINECART(Kind.ITEM), APPLE(Kind.ITEM), GOLDEN_APPLE(Kind.ITEM), BREAD(Kind.ITEM), BUCKET(Kind.ITEM),
    WATER_BUCKET(Kind.ITEM), LAVA_BUCKET(Kind.ITEM), RED_DYE(Kind.ITEM), LIME_DYE(Kind.ITEM), GRAY_DYE(Kind.ITEM),
    ITEM_FRAME(Kind.ITEM), PAINTING(Kind.ITEM), WOODEN_SWORD(Kind.ITEM), WOODEN_PICKAXE(Kind.ITEM),
    WOODEN_AXE(Kind.ITEM), STONE_SWORD(Kind.ITEM), STONE_PICKAXE(Kind.ITEM), STONE_AXE(Kind.ITEM),
    IRON_SWORD(Kind.ITEM), IRON_PICKAXE(Kind.ITEM), IRON_AXE(Kind.ITEM), GOLDEN_SWORD(Kind.ITEM), GOLDEN_AXE(Kind.ITEM),
    DIAMOND_SWORD(Kind.ITEM), DIAMOND_PICKAXE(Kind.ITEM), DIAMOND_AXE(Kind.ITEM), DIAMOND_SHOVEL(Kind.ITEM),
    NETHERITE_SWORD(Kind.ITEM), IRON_HELMET(Kind.ITEM), IRON_CHESTPLATE(Kind.ITEM), IRON_LEGGINGS(Kind.ITEM),
    IRON_BOOTS(Kind.ITEM), DIAMOND_HELMET(Kind.ITEM), DIAMOND_CHESTPLATE(Kind.ITEM), DIAMOND_LEGGINGS(Kind.ITEM),
    DIAMOND_BOOTS(Kind.ITEM);

    private enum Kind { BOTH, BLOCK, ITEM }

    private static final Set<String> NOT_SOLID = Set.of("WATER", "LAVA", "FIRE", "SOUL_FIRE", "POWDER_SNOW",
            "MOVING_PISTON", "REDSTONE_WIRE", "LEVER", "TRIPWIRE_HOOK", "VINE", "HANGING_ROOTS", "FROGSPAWN", "SUGAR_CANE",
            "KELP", "KELP_PLANT", "SEAGRASS", "TALL_SEAGRASS", "SHORT_GRASS", "TALL_GRASS", "FERN", "LARGE_FERN",
            "DEAD_BUSH", "SWEET_BERRY_BUSH", "ROSE_BUSH", "LILAC", "PEONY", "SUNFLOWER", "PITCHER_PLANT", "DANDELION",
            "POPPY", "TORCHFLOWER", "WHEAT", "CARROTS", "POTATOES", "BEETROOTS", "NETHER_WART", "BAMBOO_SAPLING");

    private final Kind kind;

    Material() {
        this(Kind.BOTH);
    }

    Material(Kind kind) {
        this.kind = kind;
    }

    public boolean isBlock() {
        return kind != Kind.ITEM;
    }

    public boolean isItem() {
        return kind != Kind.BLOCK;
    }

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR || this == VOID_AIR;
    }

    /** This server knows no legacy (pre-1.13) materials. */
    public boolean isLegacy() {
        return false;
    }

    /** Whether the block stops movement: not air, fluids, fire, plants, torches, rails, buttons and the like. */
    public boolean isSolid() {
        // The answer here comes only from the NOT_SOLID list and the name endings below, not from
        // a table of materials as in Bukkit, so a new plant, fluid or similar material counts as
        // solid until it matches one of them.
        if (!isBlock() || isAir()) return false;
        String n = name();
        return !(NOT_SOLID.contains(n) || n.endsWith("TORCH") || n.endsWith("_SAPLING") || n.endsWith("_BUTTON")
                || n.endsWith("RAIL") || n.endsWith("_STEM") || n.endsWith("_CROP") || n.endsWith("_MUSHROOM"));
    }

    /** Uses of a tool, weapon or armour piece; 0 for everything else. */
    public short getMaxDurability() {
        String n = name();
        int tier = n.startsWith("WOODEN_") ? 59 : n.startsWith("STONE_") ? 131 : n.startsWith("IRON_") ? 250
                : n.startsWith("GOLDEN_") ? 32 : n.startsWith("DIAMOND_") ? 1561 : n.startsWith("NETHERITE_") ? 2031 : 0;
        if (n.endsWith("_SWORD") || n.endsWith("_PICKAXE") || n.endsWith("_AXE") || n.endsWith("_SHOVEL")) return (short) tier;
        int armour = n.startsWith("IRON_") ? 15 : n.startsWith("DIAMOND_") ? 33 : 0;
        if (n.endsWith("_HELMET")) return (short) (11 * armour);
        if (n.endsWith("_CHESTPLATE")) return (short) (16 * armour);
        if (n.endsWith("_LEGGINGS")) return (short) (15 * armour);
        if (n.endsWith("_BOOTS")) return (short) (13 * armour);
        return switch (this) {
            case SHIELD -> 336;
            case BOW -> 384;
            case FLINT_AND_STEEL -> 64;
            default -> 0;
        };
    }

    public BlockData createBlockData() {
        return Bukkit.createBlockData(this);
    }

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    /** The material for a name such as "diamond sword", "DIAMOND_SWORD" or "minecraft:diamond_sword"; null if none. */
    public static Material matchMaterial(String name) {
        // A null name throws NullPointerException here, where Bukkit throws
        // IllegalArgumentException. Surrounding spaces are trimmed here, while Bukkit keeps them,
        // turns them into underscores and so finds no material.
        String n = name.trim().toUpperCase(Locale.ROOT);
        if (n.startsWith("MINECRAFT:")) n = n.substring(10);
        // Hyphens become underscores here, so "diamond-sword" gives DIAMOND_SWORD. Bukkit turns
        // only whitespace into underscores and then drops hyphens with the other non-word
        // characters, so it looks up "DIAMONDSWORD" and gives null.
        n = n.replaceAll("[\\s-]+", "_").replaceAll("\\W", "");
        try {
            return valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
