/*
 * Runs a ceremony invitation: an operator broadcasts an invite with a clickable button, and
 * players who accept are teleported into rows behind the operator, facing them. register wires
 * /ceremony and its subcommands, and the bare command sends an invite for players who pass
 * AdminServer.canUse and accepts one for everyone else. send and accept share the static fields,
 * so each new send replaces the previous invite, restarts its three-minute window and restarts
 * slot numbering. The anthem, stop and spot subcommands only forward to AnthemShow and Eternal.
 */
package ru.calrarel.sync;

import static net.minecraft.commands.Commands.literal;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Приглашение на церемонию от оператора. Остальным — кнопка «ТЕЛЕПОРТИРОВАТЬСЯ».
 * Принявших выстраивает рядами за спиной приглашающего, лицом к нему.
 */
final class Invite {
    private Invite() {}

    /**
     * Null until the first send; accept treats null as "no invite".
     */
    private static UUID inviter;
    private static String inviterName = "";
    /**
     * Expiry moment in epoch milliseconds, compared against System.currentTimeMillis().
     */
    private static long until;
    /**
     * Players who have accepted the current invite; its size before adding picks each newcomer's
     * slot.
     */
    private static final Set<UUID> came = new HashSet<>();

    static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, ctx, env) -> dispatcher.register(
            literal("ceremony")
                .executes(c -> { ServerPlayer p = c.getSource().getPlayer(); if (p == null) return 0;
                    var srv = c.getSource().getServer();
                    // Returns 0 only when the source is not a player, such as the console.
                    if (AdminServer.canUse(srv, p)) send(srv, p); else accept(srv, p); return 1; })
                .then(literal("accept").executes(c -> {
                    ServerPlayer p = c.getSource().getPlayer();
                    // Has no requires clause, so any player can run it; this is what the invite
                    // button triggers.
                    if (p != null) accept(c.getSource().getServer(), p); return 1; }))
                .then(literal("anthem")
                    .requires(cs -> cs.getPlayer() != null
                        && AdminServer.canUse(cs.getServer(), cs.getPlayer()))
                    .executes(c -> { ServerPlayer p = c.getSource().getPlayer();
                        if (p != null) { AnthemShow.schedule(p, 1);
                            p.sendSystemMessage(Component.literal("✦ Гимн CALRAREL запущен")
                                .withStyle(Style.EMPTY.withColor(0x6FFFE9))); }
                        return 1; }))
                // прервать гимн
                .then(literal("stop")
                    .requires(cs -> cs.getPlayer() != null
                        && AdminServer.canUse(cs.getServer(), cs.getPlayer()))
                    .executes(c -> { AnthemShow.stop(c.getSource().getServer()); return 1; }))
                // оператор ставит точку, где пройдёт церемония
                .then(literal("spot")
                    .requires(cs -> cs.getPlayer() != null
                        && AdminServer.canUse(cs.getServer(), cs.getPlayer()))
                    .executes(c -> { ServerPlayer p = c.getSource().getPlayer();
                        if (p != null) p.sendSystemMessage(Component.literal(
                            "✦ Место церемонии: " + Eternal.spotText()
                            + ". /ceremony spot set — встань на место лицом туда,"
                            + " где появится Хранитель.")
                            .withStyle(Style.EMPTY.withColor(0x6FFFE9))); return 1; })
                    .then(literal("set").executes(c -> { ServerPlayer p = c.getSource().getPlayer();
                        if (p != null) { Eternal.setSpot(p); p.sendSystemMessage(Component.literal(
                            "✦ Место церемонии сохранено: " + Eternal.spotText()
                            + ". Хранитель появится перед этим местом, в направлении"
                            + " твоего взгляда.").withStyle(Style.EMPTY.withColor(0x6FFFE9))); }
                        return 1; }))
                    .then(literal("clear").executes(c -> { Eternal.clearSpot();
                        // Clears the spot even when run from a non-player source; only the chat
                        // reply needs a player.
                        ServerPlayer p = c.getSource().getPlayer(); if (p != null)
                            p.sendSystemMessage(Component.literal(
                                "Место церемонии сброшено: церемония пройдёт там, где"
                                + " стоит игрок.").withStyle(ChatFormatting.GRAY)); return 1; })))
                // приглашение только для оператора
                .then(literal("invite")
                    .requires(cs -> cs.getPlayer() != null
                        && AdminServer.canUse(cs.getServer(), cs.getPlayer()))
                    .executes(c -> { ServerPlayer p = c.getSource().getPlayer();
                        if (p != null) send(c.getSource().getServer(), p); return 1; })))
        );
    }

    static int send(MinecraftServer server, ServerPlayer admin) {
        inviter = admin.getUUID();
        inviterName = admin.getGameProfile().name();
        // 180000 ms is three minutes, matching the "seconds":180 event and the admin's message.
        until = System.currentTimeMillis() + 180_000L;
        // Clearing here makes the first accepter of the new invite take slot 0 again.
        came.clear();
        int count = 0;
        // Clicking runs /ceremony accept as the clicking player, which lands in accept.
        MutableComponent btn = Component.literal("  [⟶ ТЕЛЕПОРТИРОВАТЬСЯ]")
            .withStyle(Style.EMPTY.withColor(0x6FFFE9).withBold(true)
                .withClickEvent(new ClickEvent.RunCommand("/ceremony accept"))
                .withHoverEvent(new HoverEvent.ShowText(Component.literal("Перенестись к " + inviterName))));
        MutableComponent msg = Component.empty()
            .append(Component.literal("✦ ").withStyle(Style.EMPTY.withColor(0xF2C46B)))
            .append(Component.literal(inviterName).withStyle(ChatFormatting.WHITE))
            .append(Component.literal(" приглашает тебя на церемонию ").withStyle(ChatFormatting.GRAY))
            .append(Component.literal("«Вечное»").withStyle(Style.EMPTY.withColor(0xF2C46B).withBold(true)))
            .append(btn);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // The inviter is skipped, so count covers only other online players.
            if (p.getUUID().equals(inviter)) continue;
            count++;
            p.sendSystemMessage(msg);
            // Each recipient gets the chat line plus an invite event carrying the sender name and
            // duration.
            Eternal.event(p, "{\"type\":\"invite\",\"from\":\"" + inviterName + "\",\"seconds\":180}");
            // A null player argument means the sound is played for everyone nearby, not excluded
            // for anyone.
            p.level().playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.BELL_BLOCK, SoundSource.PLAYERS, 1f, 1.2f);
            p.level().playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1f, 0.8f);
        }
        // count 1 selects the singular noun; every other count, including 0, uses the plural.
        admin.sendSystemMessage(Component.literal("✦ Приглашение на церемонию отправлено: " + count
            + " " + (count == 1 ? "игроку" : "игрокам") + ". Действует 3 минуты.")
            .withStyle(Style.EMPTY.withColor(0x6FFFE9)));
        AdminServer.LOG.info("[ceremony] {} invited {} players", inviterName, count);
        return count;
    }

    static void accept(MinecraftServer server, ServerPlayer player) {
        // The invite stays valid up to and including the until millisecond.
        if (inviter == null || System.currentTimeMillis() > until) {
            player.sendSystemMessage(Component.literal("Сейчас нет приглашения на церемонию.").withStyle(ChatFormatting.GRAY));
            return;
        }
        ServerPlayer src = server.getPlayerList().getPlayer(inviter);
        if (src == null) {
            player.sendSystemMessage(Component.literal(inviterName + " уже не в сети.").withStyle(ChatFormatting.GRAY));
            return;
        }
        // Checked after the online lookup, so the inviter accepting their own invite silently does
        // nothing.
        if (player.getUUID().equals(inviter)) return;

        // idx is the number of distinct earlier accepters. Example: idx 7 gives side (7%5-2)*1.4 =
        // 0.0 and back 3.0+1*1.6 = 4.6, the middle of the second row; idx 0 gives side -2.8, back
        // 3.0.
        int idx = came.size();
        came.add(player.getUUID());
        // ряды по 5 за спиной источника, лицом к нему
        double side = (idx % 5 - 2) * 1.4;
        // back is always at least 3.0, so the ^-%.2f pattern never produces a double minus.
        double back = 3.0 + (idx / 5) * 1.6;
        // Locale.ROOT keeps a dot as decimal separator; a comma would break the command parser.
        // rotated ~ 0 zeroes pitch so the offset follows only the inviter's yaw, and facing entity
        // turns the player toward the inviter's eyes.
        String cmd = String.format(Locale.ROOT,
            "execute at %s rotated as %s rotated ~ 0 run tp %s ^%.2f ^ ^-%.2f facing entity %s eyes",
            src.getGameProfile().name(), src.getGameProfile().name(),
            player.getGameProfile().name(), side, back, src.getGameProfile().name());
        // Runs with the server's own source so the accepting player needs no teleport permission,
        // and suppressed output keeps the tp feedback out of chat.
        server.getCommands().performPrefixedCommand(
            server.createCommandSourceStack().withSuppressedOutput(), cmd);
        Fx.sound(player.level(), player.getX(), player.getY() + 1, player.getZ(), "warp", 1.5f, 1.1f);
        player.sendSystemMessage(Component.literal("✦ Ты на церемонии. Встань позади и смотри!")
            .withStyle(Style.EMPTY.withColor(0x6FFFE9)));
        // Pairs with the invite event from send, sent only to the player who actually arrived.
        Eternal.event(player, "{\"type\":\"invite_close\"}");
    }
}
