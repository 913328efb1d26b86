package de.pririlor.muteessentials.module.teamclaim;

import de.pririlor.muteessentials.MuteEssentials;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Einzelne Schutz-Einstellung eines Claims.
 *
 * Die Namen und Beschreibungen kommen aus den Nachrichten (Abschnitt ClaimFlag.*).
 */
public enum ClaimFlags {

    /**
     * Defaults: a false value turns the protection on for that claim, except for ANIMAL_DAMAGE,
     * where true means animals are protected.
     */
    PVP            ("ClaimFlag.PvpName",            Material.DIAMOND_SWORD,    false, "ClaimFlag.PvpDesc"),
    MOB_SPAWNING   ("ClaimFlag.MobSpawningName",    Material.ZOMBIE_HEAD,      true,  "ClaimFlag.MobSpawningDesc"),
    EXPLOSIONS     ("ClaimFlag.ExplosionsName",     Material.TNT,              false, "ClaimFlag.ExplosionsDesc"),
    FIRE_SPREAD    ("ClaimFlag.FireSpreadName",     Material.FLINT_AND_STEEL,  false, "ClaimFlag.FireSpreadDesc"),
    LEAF_DECAY     ("ClaimFlag.LeafDecayName",      Material.OAK_LEAVES,       true,  "ClaimFlag.LeafDecayDesc"),
    ANIMAL_DAMAGE  ("ClaimFlag.AnimalDamageName",   Material.WHEAT,            true,  "ClaimFlag.AnimalDamageDesc"),
    ENDERPEARL     ("ClaimFlag.EnderpearlName",     Material.ENDER_PEARL,      false, "ClaimFlag.EnderpearlDesc"),
    PISTON         ("ClaimFlag.PistonName",         Material.PISTON,           false, "ClaimFlag.PistonDesc");

    /** Nachrichten-Schlüssel → ClaimFlag.*Name */
    public final String displayNameKey;
    public final Material icon;
    public final boolean  defaultValue;
    /** Nachrichten-Schlüssel → ClaimFlag.*Desc */
    public final String descriptionKey;

    ClaimFlags(String displayNameKey, Material icon, boolean defaultValue, String descriptionKey) {
        this.displayNameKey  = displayNameKey;
        this.icon            = icon;
        this.defaultValue   = defaultValue;
        this.descriptionKey = descriptionKey;
    }

    /** Liefert den übersetzten Anzeigenamen. */
    public String getDisplayName(MuteEssentials plugin) {
        return plugin.getMessages().get(displayNameKey);
    }

    /** Liefert die übersetzte Beschreibung. */
    public String getDescription(MuteEssentials plugin) {
        return plugin.getMessages().get(descriptionKey);
    }

    // =========================================================
    // FLAG-ZUGRIFF IN CONFIG
    // =========================================================

    /**
     * Liest einen konkreten Flag-Wert eines Claims aus den Daten.
     *
     * claimId "legacy" → "Clans.<NAME>.claim.flags.<FLAG>"  (alte Struktur)
     * claimId "claim_1" → "Clans.<NAME>.claims.claim_1.flags.<FLAG>"
     */
    public static boolean getFlag(MuteEssentials plugin, String clanName, String claimId, ClaimFlags flag) {
        FileConfiguration data = plugin.getDataManager().getData();
        // The id "legacy" reads from the single claim section. Any other id is used as a key under
        // "claims", for example "Clans.X.claims.claim_1.flags.PVP".
        String base = "legacy".equals(claimId)
                ? "Clans." + clanName + ".claim"
                : "Clans." + clanName + ".claims." + claimId;
        // A missing key falls back to the flag's default, so claims whose flags were never set
        // follow the enum values.
        return data.getBoolean(base + ".flags." + flag.name(), flag.defaultValue);
    }

    public static void setFlag(MuteEssentials plugin, String clanName, String claimId, ClaimFlags flag, boolean value) {
        FileConfiguration data = plugin.getDataManager().getData();
        String base = "legacy".equals(claimId)
                ? "Clans." + clanName + ".claim"
                : "Clans." + clanName + ".claims." + claimId;
        // The key is the constant's name(), so renaming a constant leaves its stored values
        // unread.
        data.set(base + ".flags." + flag.name(), value);
        // Every change writes the whole data file at once.
        plugin.getDataManager().save();
    }

    /**
     * Bequeme Prüfung an einem Standort. Gibt true zurück, wenn kein Claim vorliegt
     * (freies Land = alles erlaubt) oder wenn das Flag für den Claim an diesem Ort aktiv ist.
     */
    public static boolean getFlagAtLocation(MuteEssentials plugin,
                                            Location loc, ClaimFlags flag) {
        var result = plugin.getTeamClaimManager().findClaimForLocation(loc);
        // In unclaimed land this is always true, which means nothing is blocked there.
        if (result == null) return true; // freies Land → kein Schutz
        return getFlag(plugin, result.clanName(), result.claimId(), flag);
    }
}
