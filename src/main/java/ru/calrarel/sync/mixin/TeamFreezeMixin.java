/*
 * Filters team packets at the head of the client's handler, cancelling a packet before vanilla
 * applies it. A packet is dropped only if several tests pass in order: freeze is on, the call is
 * on the client thread, and a level exists. The team name must start with ar_, and the packet must
 * be a pure parameter update. The team must already be known, and the plain-text prefixes must
 * match.
 */
package ru.calrarel.sync.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundSetPlayerTeamPacket;
import net.minecraft.world.scores.PlayerTeam;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.calrarel.sync.TeamFreeze;

/**
 * «Замораживает» префиксы команд ar_*: пока TeamFreeze включён, пакет обновления параметров команды
 * отбрасывается, если его префикс в plain-виде совпадает с текущим.
 */
@Mixin(ClientPacketListener.class)
public abstract class TeamFreezeMixin {
    @Inject(method = "handleSetPlayerTeamPacket(Lnet/minecraft/network/protocol/game/ClientboundSetPlayerTeamPacket;)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void calrarel$freezeTitle(ClientboundSetPlayerTeamPacket pkt, CallbackInfo ci) {
        try {
            Minecraft mc = Minecraft.getInstance();
            // Off-thread calls, a frozen-off state and a missing level all leave the packet to
            // vanilla.
            if (!TeamFreeze.frozen() || !mc.isSameThread() || mc.level == null) return;
            String name = pkt.getName();
            // Packets with a team action or player action, or with no parameters, always pass
            // through, so team creation, removal and membership changes are never blocked.
            if (!name.startsWith("ar_") || pkt.getTeamAction() != null
                    || pkt.getPlayerAction() != null || pkt.getParameters().isEmpty()) return;
            PlayerTeam cur = mc.level.getScoreboard().getPlayerTeam(name);
            // A team the client does not know yet is left to vanilla.
            if (cur == null) return;
            String current = TeamFreeze.plain(cur.getPlayerPrefix());
            String incoming = TeamFreeze.plain(pkt.getParameters().get().playerPrefix());
            // Only the prefix is compared, so a packet with the same prefix but changed suffix,
            // colour or other parameters is dropped whole.
            if (current.equals(incoming)) ci.cancel();
        } catch (Throwable ignored) {}
    }
}
