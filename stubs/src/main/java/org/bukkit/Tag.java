// Stand-in for Bukkit's Tag: a named group of materials (the block tags the plug-in reads).
package org.bukkit;

public interface Tag<T extends Keyed> extends Keyed {
    Tag<Material> WALL_SIGNS = standin.StandinTag.of("wall_signs");
    Tag<Material> WALL_HANGING_SIGNS = standin.StandinTag.of("wall_hanging_signs");
    Tag<Material> STANDING_SIGNS = standin.StandinTag.of("standing_signs");
    Tag<Material> PRESSURE_PLATES = standin.StandinTag.of("pressure_plates");
    Tag<Material> RAILS = standin.StandinTag.of("rails");
    Tag<Material> DOORS = standin.StandinTag.of("doors");
    Tag<Material> SAPLINGS = standin.StandinTag.of("saplings");
    Tag<Material> SMALL_FLOWERS = standin.StandinTag.of("small_flowers");
    Tag<Material> CANDLES = standin.StandinTag.of("candles");
    Tag<Material> BANNERS = standin.StandinTag.of("banners");
    Tag<Material> WOOL_CARPETS = standin.StandinTag.of("wool_carpets");
    Tag<Material> FLOWER_POTS = standin.StandinTag.of("flower_pots");
    Tag<Material> BEDS = standin.StandinTag.of("beds");

    boolean isTagged(T item);
}
