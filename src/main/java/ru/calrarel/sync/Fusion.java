/*
 * Runs a timed group ability on the server using static shared state, so calling start again
 * replaces a running one. start records member UUIDs, their average position and the first
 * member's level, then sends an effect message to nearby players. It also fully heals and buffs
 * the members, announces their names to everyone and plays sounds. tick, once per server tick,
 * advances age and rebuilds the online group. Every 20 ticks it strikes up to eight enemies within
 * 24 blocks of the centre. At TICKS it deals a final outward blast and sets age back to -1.
 */
package ru.calrarel.sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class Fusion {
    private Fusion() {}

    /**
     * Pulses fall at ages 20, 40 and so on up to 220, and the blast comes at 240.
     */
    static final int TICKS = 240;
    static final List<UUID> HOLDERS = new ArrayList<>();
    static Vec3 center;
    static ServerLevel level;
    /**
     * -1 marks the ability as inactive; tick returns at once.
     */
    static int age = -1;

    /**
     * grp must be non-empty: size() is a divisor, and get(0) supplies the level.
     */
    static void start(MinecraftServer server, List<ServerPlayer> grp) {
        HOLDERS.clear();
        Vec3 c = Vec3.ZERO;
        for (ServerPlayer p : grp) {
            HOLDERS.add(p.getUUID());
            c = c.add(p.position());
        }
        center = c.scale(1.0 / grp.size());
        level = grp.get(0).level();
        age = 0;

        JsonObject fx = LegacyServer.fxo("fusion", 0xF5C542, 12000);
        fx.add("p", LegacyServer.ja(center));
        fx.addProperty("shake", 0.8);
        fx.addProperty("flash", 0xFFF2C0);
        JsonArray ids = new JsonArray();
        JsonArray cols = new JsonArray();
        for (ServerPlayer p : grp) {
            ids.add(p.getId());
            LegacyStore.Rec r = LegacyStore.get(p.getUUID());
            // The colour is the stored character's c1, falling back to NIKS when there is no
            // record and to teal when the lookup returns null.
            LegacyDefs.Char ch = r == null ? LegacyDefs.NIKS : LegacyDefs.get(r.chr);
            cols.add(ch == null ? 0x5EF0DC : ch.c1);
        }
        fx.add("ids", ids);
        fx.add("cols", cols);
        fx.addProperty("t", "fx");
        // The message is serialised once and reparsed for each recipient, so every send gets its
        // own object. It goes only to players in the same level within 200 blocks.
        String s = fx.toString();
        for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
            if (sp.level() == level && sp.position().distanceTo(center) < 200) {
                LegacyServer.send(sp, JsonParser.parseString(s).getAsJsonObject());
            }
        }
        // Full heal and 400-tick effects; amplifier 1 means level II.
        for (ServerPlayer p : grp) {
            p.setHealth(p.getMaxHealth());
            p.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 400, 1));
            p.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 400, 1));
            p.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 400, 1));
            p.addEffect(new MobEffectInstance(MobEffects.SPEED, 400, 0));
        }
        StringBuilder names = new StringBuilder();
        for (ServerPlayer p : grp) {
            names.append(names.length() == 0 ? "" : ", ").append(p.getGameProfile().name());
        }
        for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
            sp.sendSystemMessage(Component.literal("✦ СЛИЯНИЕ НАСЛЕДИЙ ✦ ").withColor(0xF5C542)
                    .append(Component.literal(names + " объединили свои силы!").withColor(0x5EF0DC)));
        }
        level.playSound(null, center.x, center.y, center.z, SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 4f, 0.6f);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 4f, 0.5f);
        AdminServer.LOG.info("[legacy] FUSION by {}", names);
    }

    /**
     * HOLDERS is only cleared by the next start, so this stays true after an ability ends.
     */
    static boolean holder(LivingEntity e) {
        return e instanceof Player && HOLDERS.contains(e.getUUID());
    }

    /**
     * The entity must not be a holder and must count as an enemy to every online member; one
     * non-enemy relation exempts it.
     */
    static boolean enemy(LivingEntity e, List<ServerPlayer> grp) {
        if (holder(e)) {
            return false;
        }
        for (ServerPlayer p : grp) {
            if (!LegacyServer.isEnemy(e, p)) {
                return false;
            }
        }
        return true;
    }

    static void tick(MinecraftServer server) {
        if (age < 0 || level == null) {
            return;
        }
        age++;
        // Offline holders are skipped. If none are online, the ability is cancelled.
        List<ServerPlayer> grp = new ArrayList<>();
        for (UUID u : HOLDERS) {
            ServerPlayer p = server.getPlayerList().getPlayer(u);
            if (p != null) {
                grp.add(p);
            }
        }
        if (grp.isEmpty()) {
            age = -1;
            return;
        }
        if (age % 20 == 0 && age < TICKS) {
            List<LivingEntity> en = new ArrayList<>();
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(center, center).inflate(24.0))) {
                if (enemy(e, grp)) {
                    en.add(e);
                }
            }
            // k is incremented before it is used. The first target is therefore hit by member 1 %
            // size with colour 1; with three members the attackers go 1, 2, 0, 1 and so on.
            int k = 0;
            for (LivingEntity e : en) {
                if (k++ >= 8) {
                    break;
                }
                LegacyServer.hurt(grp.get(k % grp.size()), e, 12.0f);
                JsonObject bolt = LegacyServer.fxo("pillar", CeremonyColors.of(k), 700);
                bolt.add("p", LegacyServer.ja(e.position()));
                bolt.addProperty("r", 1.0);
                LegacyServer.fx(level, e.position(), bolt);
            }
            level.sendParticles(ParticleTypes.END_ROD, center.x, center.y + 2, center.z, 60, 4, 3, 4, 0.1);
            level.playSound(null, center.x, center.y, center.z, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 1.5f, 1.2f);
        }
        if (age == TICKS) {
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(center, center).inflate(24.0))) {
                // The query box is a 48-block cube; the distance check trims it to a 24-block
                // sphere. The damage is credited to the first online member.
                if (!enemy(e, grp) || e.position().distanceTo(center) > 24.0) {
                    continue;
                }
                LegacyServer.hurt(grp.get(0), e, 40.0f);
                LegacyServer.push(e, e.position().subtract(center), 1.6, 0.6);
            }
            level.sendParticles(ParticleTypes.END_ROD, center.x, center.y + 2, center.z, 200, 6, 4, 6, 0.4);
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, center.x, center.y + 1, center.z, 3, 2, 1, 2, 0);
            level.playSound(null, center.x, center.y, center.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 4f, 0.6f);
            level.playSound(null, center.x, center.y, center.z, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 3f, 0.8f);
            age = -1;
        }
    }
}
