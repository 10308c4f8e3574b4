// Stand-in for the Bukkit API's Material (part of the stand-in server in stubs/): the materials the
// plug-in names or suggests, plus the few the stand-in's flat worlds, signs and tests need.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR,
    // blocks
    ANCIENT_DEBRIS, BARREL, BEACON, BEETROOTS, BLAST_FURNACE, CARROTS, CHEST, COBBLED_DEEPSLATE, COBBLESTONE,
    COCOA, DEEPSLATE, DRAGON_EGG, ENDER_CHEST, FURNACE, GRASS_BLOCK, IRON_ORE, NETHER_WART, OAK_DOOR, OAK_LOG,
    OAK_SIGN, OAK_WALL_SIGN, PITCHER_CROP, POTATOES, SHULKER_BOX, SMOKER, STONE, TNT, TORCHFLOWER_CROP,
    TRAPPED_CHEST, WHEAT, BLACK_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE, CYAN_WOOL, LIME_WOOL,
    GREEN_CONCRETE, RED_CONCRETE, BARRIER, PLAYER_HEAD,
    // items
    ARROW, BOOK, COMPASS, CYAN_DYE, DIAMOND, DIAMOND_SWORD, ELYTRA, EMERALD, ENCHANTED_GOLDEN_APPLE, END_CRYSTAL,
    ENDER_PEARL, EXPERIENCE_BOTTLE, FEATHER, FLINT_AND_STEEL, GOLDEN_APPLE, GOLDEN_HELMET, GREEN_DYE, IRON_AXE,
    IRON_PICKAXE, IRON_SWORD, MACE, NAME_TAG, NETHER_STAR, NETHERITE_AXE, NETHERITE_CHESTPLATE,
    NETHERITE_HELMET, NETHERITE_INGOT, NETHERITE_SWORD, PAPER, REDSTONE, TOTEM_OF_UNDYING, TRIDENT,
    WOODEN_SHOVEL, WRITABLE_BOOK;

    public boolean isAir() {
        return this == AIR;
    }

    public int getMaxStackSize() {
        String n = name();
        if (n.endsWith("_SWORD") || n.endsWith("_AXE") || n.endsWith("_PICKAXE") || n.endsWith("_SHOVEL")
                || n.endsWith("_HELMET") || n.endsWith("_CHESTPLATE") || n.endsWith("SHULKER_BOX")
                || this == ELYTRA || this == TOTEM_OF_UNDYING || this == TRIDENT || this == MACE
                || this == FLINT_AND_STEEL || this == WRITABLE_BOOK) {
            return 1;
        }
        return n.endsWith("_SIGN") || this == ENDER_PEARL ? 16 : 64;
    }

    /** Name lookup as Bukkit does it: optional "minecraft:" prefix, any case, spaces as underscores. */
    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String n = name.startsWith("minecraft:") ? name.substring(10) : name;
        n = n.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_").replaceAll("\\W", "");
        try {
            return valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
