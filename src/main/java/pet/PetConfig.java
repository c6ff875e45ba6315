/*
 * Thin helpers over the map in LauncherConfig.pets: add and remove change it in place and save
 * nothing, and entries copies it into new PetEntry objects in the map's own iteration order.
 */
package pet;

import java.util.ArrayList;
import java.util.Map;

import config.LauncherConfig;

/** The pets list kept in LauncherConfig.pets (id -> name). */
public final class PetConfig {
    public static void add(LauncherConfig cfg, String id, String name) {
        cfg.pets.put(id, name);
    }

    public static void remove(LauncherConfig cfg, String id) {
        cfg.pets.remove(id);
    }

    public static ArrayList<PetEntry> entries(LauncherConfig cfg) {
        ArrayList<PetEntry> out = new ArrayList<>();
        for (Map.Entry<String, String> e : cfg.pets.entrySet()) out.add(new PetEntry(e.getKey(), e.getValue()));
        return out;
    }
}
