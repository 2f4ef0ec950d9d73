/*
 * Client entry point. It registers each client module independently, binds the admin-menu key, and
 * turns admin state packets into an `AdminScreen`. Key presses become "open" requests through
 * `request`. The server replies with `AdminNet.State`, which the receiver applies on the client
 * thread. An open admin screen is updated in place. Otherwise a new screen opens only when the
 * state carries `open: true`, and any other state is dropped.
 */
package ru.calrarel.sync;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

public final class AdminClient implements ClientModInitializer {
    /**
     * Assigned during `onInitializeClient`. The tick handler reads it, so it must be registered
     * before that handler runs.
     */
    static KeyMapping OPEN;

    @Override
    public void onInitializeClient() {
        // Each module is registered on its own, so one client-side failure
        // does not prevent the rest of the modules from starting.
        try {
            NiksClient.register();
        } catch (Throwable e) {
            AdminServer.LOG.warn("NIKS client not registered: {}", e.toString());
        }
        try {
            MenuClient.register();
        } catch (Throwable e) {
            AdminServer.LOG.warn("CALRAREL menu not registered: {}", e.toString());
        }
        try {
            LegacyClient.register();
        } catch (Throwable e) {
            AdminServer.LOG.warn("CALRAREL legacy client not registered: {}", e.toString());
        }
        try {
            FamiliarClient.register();
        } catch (Throwable e) {
            AdminServer.LOG.warn("Familiar client not registered: {}", e.toString());
        }
        try {
            AchFx3D.register();
        } catch (Throwable e) {
            AdminServer.LOG.warn("CALRAREL 3D achievement effects not registered: {}", e.toString());
        }
        try {
            FxClient.register();
        } catch (Throwable e) {
            AdminServer.LOG.warn("CALRAREL particles not registered: {}", e.toString());
        }
        try {
            EventClient.register();
        } catch (Throwable e) {
            AdminServer.LOG.warn("CALRAREL events not registered: {}", e.toString());
        }
        try {
            EternalClient.register();
        } catch (Throwable e) {
            AdminServer.LOG.warn("Eternal camera not registered: {}", e.toString());
        }
        try {
            CalrarelTab.register();
        } catch (Throwable e) {
            AdminServer.LOG.warn("Tab list not replaced: {}", e.toString());
        }
        try {
            BalanceHud.register();
        } catch (Throwable e) {
            AdminServer.LOG.warn("Balance HUD not registered: {}", e.toString());
        }
        // Default binding is the raw key code 295 in the miscellaneous category. Players can
        // rebind it.
        OPEN = KeyMappingHelper.registerKeyMapping(
                new KeyMapping("key.calrarel_sync.admin", 295, KeyMapping.Category.MISC));

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            while (OPEN.consumeClick()) request("{\"action\":\"open\"}");
        });
        ClientPlayNetworking.registerGlobalReceiver(AdminNet.State.TYPE, (payload, context) ->
                context.client().execute(() -> {
                    try {
                        JsonObject data = JsonParser.parseString(payload.json()).getAsJsonObject();
                        Minecraft client = Minecraft.getInstance();
                        // An already open admin screen is refreshed with any state, whether or not
                        // it carries the open flag.
                        if (client.gui.screen() instanceof AdminScreen current) {
                            current.update(data);
                        } else if (data.has("open") && data.get("open").getAsBoolean()) {
                            AdminScreen screen = new AdminScreen();
                            screen.update(data);
                            client.gui.setScreen(screen);
                        }
                    } catch (Exception e) {
                        AdminServer.LOG.warn("Admin menu state error: {}", e.toString());
                    }
                }));
    }

    /**
     * Sends nothing when the server has not registered the request channel, for example on a
     * server without this mod. Send errors are swallowed, so callers never see a failure.
     */
    static void request(String json) {
        try {
            if (ClientPlayNetworking.canSend(AdminNet.Request.TYPE)) {
                ClientPlayNetworking.send(new AdminNet.Request(json));
            }
        } catch (Exception ignored) {
        }
    }
}
