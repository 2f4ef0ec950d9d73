/*
 * Maps custom weapon model ids to vanilla base items and credit strings, and passes thrown-trident
 * skins from server to client. On the server, initServer hooks entity tracking. When a player
 * starts tracking a thrown trident, skinOf checks the stack the trident was thrown from. If that
 * stack carries a TRIDENTS model in the calrarel_sync namespace, a trident_skin JSON message with
 * the entity id and model is sent through MenuServer. On the client, on stores each received
 * id-to-model pair in FLYING for lookup by entity id.
 */
package ru.calrarel.sync;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Кастомные модели оружия: списки id по типам, предметы-основы и кредиты авторов моделей.
 */
final class WeaponSkins {
    /**
     * In each map the key and the value are the same string, and base, any and skinOf only check
     * keys.
     */
    static final Map<String, String> SWORDS = Map.of(
            "weapon_dreaded", "weapon_dreaded",
            "weapon_forgotten", "weapon_forgotten",
            "weapon_emerald", "weapon_emerald",
            "weapon_midas", "weapon_midas",
            "sword_void", "sword_void");
    static final Map<String, String> TRIDENTS = Map.of(
            "trident_polar", "trident_polar",
            "trident_angler", "trident_angler");
    static final Map<String, String> MACES = Map.of(
            "mace_gravebell", "mace_gravebell",
            "mace_thor", "mace_thor");
    static final Map<String, String> AXES = Map.of("axe_grimhew", "axe_grimhew");

    /** Предмет-основа для id модели. */
    static Item base(String id) {
        // Checks run tridents, maces, then axes; anything else, including sword ids and unknown
        // ids, falls back to the diamond sword, so base("axe_grimhew") gives DIAMOND_AXE and
        // base("nope") gives DIAMOND_SWORD.
        if (TRIDENTS.containsKey(id)) return Items.TRIDENT;
        if (MACES.containsKey(id)) return Items.MACE;
        if (AXES.containsKey(id)) return Items.DIAMOND_AXE;
        return Items.DIAMOND_SWORD;
    }

    /** Любой id наших моделей оружия. */
    static boolean any(String id) {
        // Null returns false before any lookup, because maps built by Map.of throw on a null key.
        return id != null && (SWORDS.containsKey(id) || TRIDENTS.containsKey(id)
                || MACES.containsKey(id) || AXES.containsKey(id));
    }

    /** Кредиты моделей по id. */
    static final Map<String, String> CREDITS = Map.of(
            "weapon_dreaded", "«Weapon - Dreaded Blade (Animated)» by author_alpha (CC BY)",
            "weapon_forgotten", "«Sword of the Forgotten Hero» by author_bravo (CC BY)",
            "weapon_emerald", "«Emerald Sword» by author_charlie (CC0)",
            "weapon_midas", "«Midas Sword» by author_delta (CC BY)",
            "trident_polar", "«Ocean Polar Soul Sword» by author_echo (CC BY)",
            "mace_gravebell", "«Gravebell Mace» by author_foxtrot (CC BY 4.0)",
            "mace_thor", "«Thor Hammer» by author_golf (CC BY 4.0)",
            "axe_grimhew", "«Grimhew Axe» by author_foxtrot (CC BY 4.0)",
            "trident_angler", "«Anglerfish Trident» by author_hotel (CC BY 4.0)");

    private WeaponSkins() {}

    /** Сервер: когда игрок начинает отслеживать брошенный трезубец со скином, шлём ему id сущности и модель. */
    static void initServer() {
        // The callback fires for every entity a player starts tracking, so the instanceof check
        // filters for thrown tridents, and each new viewer gets its own message.
        EntityTrackingEvents.START_TRACKING.register((trident, player) -> {
            if (!(trident instanceof ThrownTrident t)) return;
            // The skin is read from the trident's origin pickup stack, not from the entity's own
            // data.
            Identifier skin = skinOf(t.getPickupItemStackOrigin());
            if (skin == null) return;
            JsonObject o = new JsonObject();
            o.addProperty("type", "trident_skin");
            o.addProperty("id", t.getId());
            o.addProperty("model", skin.toString());
            MenuServer.send(player, o);
        });
    }

    /** Модель трезубца, если стак несёт item-модель calrarel_sync из списка TRIDENTS. */
    static Identifier skinOf(ItemStack st) {
        // Null comes back for a null or empty stack, a missing ITEM_MODEL, another namespace, or a
        // path outside TRIDENTS; e.g. calrarel_sync:trident_polar is returned,
        // calrarel_sync:mace_thor is not.
        if (st == null || st.isEmpty()) return null;
        Identifier model = st.get(DataComponents.ITEM_MODEL);
        if (model != null && "calrarel_sync".equals(model.getNamespace()) && TRIDENTS.containsKey(model.getPath())) {
            return model;
        }
        return null;
    }

    /** Клиент: запоминаем модель летящего трезубца по id сущности (карта очищается после 256 записей). */
    static final Map<Integer, Identifier> FLYING = new ConcurrentHashMap<>();
    static void on(JsonObject o) {
        try {
            // The whole map is wiped once it holds more than 256 entries, which caps growth
            // without tracking which tridents are gone; a malformed message skips the put
            // silently.
            if (FLYING.size() > 256) FLYING.clear();
            FLYING.put(o.get("id").getAsInt(), Identifier.parse(o.get("model").getAsString()));
        } catch (Exception ignored) {}
    }
}
