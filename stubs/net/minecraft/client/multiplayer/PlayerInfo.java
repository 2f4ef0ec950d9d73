// Stand-in for Minecraft's net.minecraft.client.multiplayer.PlayerInfo (host stub, not the real class).
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.level.GameType;
import net.minecraft.world.scores.PlayerTeam;

/** One tab-list entry as the client knows it. */
public class PlayerInfo {
    private final GameProfile profile;
    private int latency;
    private GameType gameMode = GameType.SURVIVAL;
    private Component tabListDisplayName;
    private PlayerSkin skin;

    public PlayerInfo(GameProfile profile) { this.profile = profile; }

    public GameProfile getProfile() { return profile; }
    public int getLatency() { return latency; }
    public void setLatency(int latency) { this.latency = latency; }
    public GameType getGameMode() { return gameMode; }
    public void setGameMode(GameType gameMode) { this.gameMode = gameMode; }
    /**
     * Nothing in this stub sets it, so it is always null; the real class updates it from
     * player-info packets.
     */
    public Component getTabListDisplayName() { return tabListDisplayName; }

    public PlayerTeam getTeam() {
        ClientLevel level = Minecraft.getInstance().level;
        return level == null ? null : level.getScoreboard().getPlayersTeam(profile.name());
    }

    public PlayerSkin getSkin() {
        if (skin == null) skin = PlayerSkin.defaultFor(profile.id());
        return skin;
    }
}
