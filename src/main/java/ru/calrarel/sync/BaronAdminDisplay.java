package ru.calrarel.sync;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class BaronAdminDisplay {
    /**
     * Prefixes the label when the row's scarletBaron is true. If the label was "нет", it is
     * replaced outright instead of joined with " / ".
     */
    static String inheritance(String inheritance, JsonObject row, boolean active) {
        JsonElement element = row.get("scarletBaron");
        if (element == null || !element.getAsBoolean()) {
            return inheritance;
        }

        String base = active
                ? "Красный Барон"
                : "Красный Барон (закрыт)";
        return "нет".equals(inheritance)
                ? base
                : base + " / " + inheritance;
    }

    /**
     * The ops that CeremonyServer.admin handles pass through unchanged; any other maps to "disabled".
     * A null action throws NullPointerException in the switch.
     */
    static String ceremonyAction(String action) {
        return switch (action) {
            case "status", "center", "radius", "move", "add", "remove", "check", "start", "pause", "resume",
                    "skip", "cancel", "test_grant", "test_revoke", "test_anim", "replay" -> action;
            default -> "disabled";
        };
    }
}
