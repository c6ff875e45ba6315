package pet;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Ids of the pets whose files are on this unit (PetManager.refresh fills it). */
public final class PetCache {
    public static final Set<String> ids = ConcurrentHashMap.newKeySet();

    public static boolean contains(String id) {
        return id != null && ids.contains(id);
    }
}
