/*
 * Runs a timed warden transformation on the server. toggle stores a FormState in ACTIVE, and the
 * end-of-tick handler then calls step once per tick for each state. A form moves through digging
 * in, spawning a no-AI warden puppet, emerging, a walking phase in which the puppet snaps to the
 * player, and burrowing back; finish then removes the state and the puppet, strips modifiers and
 * effects, and tells clients "off". Each phase change goes out through msg as a "wform" JSON
 * message to nearby players. The handlers registered in init use ACTIVE to redirect damage, to end
 * the form on death or disconnect, and to add puppet effects to melee hits, so init must run
 * before any toggle.
 */
package ru.calrarel.sync;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.phys.Vec3;

/**
 * Warden form.
 *
 * The player digs in at the spot, a vanilla Warden puppet emerges and then
 * follows the player's position and facing. On toggle the puppet digs back
 * into the ground and the form ends.
 */
final class WardenForm {
    /**
     * Set as the puppet's custom name, which stays hidden because the name is made invisible at
     * spawn.
     */
    static final String NAME = "Облик Никса";
    /**
     * Marks every puppet: the damage hook recognises puppets by it, and the startup kill command
     * uses it to remove puppets left over from an earlier run.
     */
    static final String TAG = "niks_form";
    /**
     * The fixed id lets setScale remove the old modifier before adding a new one, and lets
     * removeScale find it later.
     */
    private static final Identifier SCALE_ID = Identifier.fromNamespaceAndPath("calrarel_sync", "niks_form_scale");
    /**
     * Used the same way for the movement speed bonus, which is added at the roar and removed by
     * removeScale.
     */
    private static final Identifier SPEED_ID = Identifier.fromNamespaceAndPath("calrarel_sync", "niks_form_speed");

    /** ticks of digging in before the puppet appears */
    static final int DIG = 36;
    /** ticks the puppet takes to emerge before the player can walk */
    static final int EMERGE = 70;
    /** ticks of burrowing back before the form ends */
    static final int BURROW = 44;

    /**
     * Holds one player's progress; the current phase is never stored but is derived each tick from
     * ticks, DIG, EMERGE, formEnd and endAt.
     */
    static final class FormState {
        final UUID player;
        /**
         * Position the player is pinned to outside the walking phase; set at toggle and moved to
         * the player's current position when the burrow starts.
         */
        Vec3 anchor;
        /**
         * Null until the puppet spawns at tick DIG, then used by puppet() and by finish to find
         * it.
         */
        UUID puppet;
        /**
         * Incremented at the start of every step, so the first step sees 1; the spawn happens at
         * 36 and walking begins at 36 + 70 = 106.
         */
        int ticks;
        /** tick at which the puppet starts digging back in; set by the toggle */
        int formEnd;
        /** >=0 when on the way out: burrow, the "rise" */
        int endAt = -1;

        /**
         * formEnd starts at 0 here, and toggle raises it to Integer.MAX_VALUE right away; left at
         * 0, walking would end on its first tick.
         */
        FormState(UUID player, Vec3 anchor) { this.player = player; this.anchor = anchor; }
        }

    /**
     * Keyed by player UUID; an entry means the player is in form. Entries leave only through
     * finish or through tick when the player is gone or dead.
     */
    static final Map<UUID, FormState> ACTIVE = new HashMap<>();

    private WardenForm() {}

    /**
     * Registers every hook; calling it twice would register each handler again and advance every
     * form twice per tick.
     */
    static void init() {
        ServerTickEvents.END_SERVER_TICK.register(WardenForm::tick);
        // cleanup leftovers after a server restart
        ServerLifecycleEvents.SERVER_STARTED.register((MinecraftServer server) -> {
            // After a restart ACTIVE is empty, yet puppets were made persistent, so any entity
            // with the tag would otherwise stay with no state to drive or remove it.
            try { server.getCommands().performPrefixedCommand(
                    server.createCommandSourceStack().withSuppressedOutput(), "kill @e[tag=" + TAG + "]"); } catch (Throwable ignored) {}
        });
        // Finishes fully here because tick, seeing the player gone, would drop the entry without
        // discarding the puppet.
        ServerPlayConnectionEvents.DISCONNECT.register((listener, server) -> {
            FormState st = ACTIVE.get(listener.player.getUUID());
            if (st != null) finish(listener.player, st, true);
        });
        // death: the form ends right away
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            // A dead player's entry would likewise be dropped by tick with no cleanup, so death
            // ends it fully here first.
            if (entity instanceof ServerPlayer p) {
                FormState st = ACTIVE.get(p.getUUID());
                if (st != null) finish(p, st, true);
            }
        });
        // The puppet itself never takes damage; while walking, damage from others
        // is passed on to its owner. The player is invulnerable while digging in or out.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            try {
                if (entity instanceof Warden w && w.entityTags().contains(TAG)) {
                    ServerPlayer owner = ownerOf(w);
                    // Damage caused by the owner or by the puppet itself is never forwarded;
                    // damage with no causing entity (null) does get forwarded.
                    if (owner != null && source.getEntity() != owner && source.getEntity() != w) {
                        FormState ds = ACTIVE.get(owner.getUUID());
                        // Forwarding happens only while walking: ticks at least 106 and no burrow
                        // started.
                        if (ds != null && ds.ticks >= DIG + EMERGE && ds.endAt < 0) {
                            owner.hurtServer(owner.level(), source, amount);
                        }
                    }
                    return false;            // the puppet is eternal
                }
                if (entity instanceof ServerPlayer p) {
                    FormState ds = ACTIVE.get(p.getUUID());
                    // && binds before ||, so damage is blocked for ticks 1 to 105 and for the
                    // whole burrow, whatever the source.
                    if (ds != null && ds.ticks < DIG + EMERGE || ds != null && ds.endAt >= 0) return false;
                }
            } catch (Throwable ignored) {}
            // Everything else, including any case where the checks above threw, lets the damage
            // through.
            return true;
        });
        // melee in form: the puppet plays its attack and knocks the target back
        AttackEntityCallback.EVENT.register((player, level, hand, entity, hit) -> {
            try {
                if (!(player instanceof ServerPlayer sp)) return InteractionResult.PASS;
                FormState st = ACTIVE.get(sp.getUUID());
                if (st == null) return InteractionResult.PASS;
                // FAIL cancels the hit outright for as long as the player is pinned.
                if (st.ticks < DIG + EMERGE || st.endAt >= 0) return InteractionResult.FAIL; // digging in or out
                Warden w = puppet(sp, st);
                if (w != null) {
                    sp.level().broadcastEntityEvent(w, (byte) 4);       // the warden's own attack swing
                    snd(sp.level(), w.position(), SoundEvents.WARDEN_ATTACK_IMPACT, 1.4f, 0.9f);
                    // Knockback follows the horizontal look direction with a fixed lift: looking
                    // along +x, the look vector (1, 0, 0) gives a push of (0.9, 0.35, 0).
                    entity.push(sp.getLookAngle().x * 0.9, 0.35, sp.getLookAngle().z * 0.9);
                }
            } catch (Throwable ignored) {}
            return InteractionResult.PASS;     // the vanilla attack of the player body
        });
    }

    static boolean active(ServerPlayer p) { return ACTIVE.containsKey(p.getUUID()); }

    /** G / command: on or off. Returns the new state. */
    static boolean toggle(ServerPlayer player, NiksConfig cfg) {
        // With a state already present this never cancels digging or emerging, and while walking
        // it only sets formEnd to the current ticks, so the next step (ticks + 1) starts the
        // burrow. It returns false in every case, even though the burrow still runs.
        FormState st = ACTIVE.get(player.getUUID());
        if (st != null) {
            // end the walking now, let it burrow underground
            if (st.endAt < 0 && st.ticks >= DIG + EMERGE) st.formEnd = st.ticks;
            return false;
        }
        // Both refusals happen before anything is stored, so a refused toggle leaves no state
        // behind.
        if (!player.onGround()) { NiksServer.toastPub(player, "info", "Нужно стоять на земле, чтобы закопаться."); return false; }
        if (player.level().getDifficulty() == net.minecraft.world.Difficulty.PEACEFUL) { NiksServer.toastPub(player, "info", "На мирной сложности варден не может появиться."); return false; }

        st = new FormState(player.getUUID(), player.position());
        st.formEnd = Integer.MAX_VALUE;                       // lurking until the player shuts it off
        ACTIVE.put(player.getUUID(), st);
        ServerLevel level = player.level();
        snd(level, player.position(), SoundEvents.WARDEN_DIG, 2.0f, 0.8f);
        snd(level, player.position(), SoundEvents.SCULK_SHRIEKER_SHRIEK, 1.4f, 0.6f);
        // 36 / 20 * 1000 = 1800 ms, the dig length at 20 ticks per second; clients use ms to time
        // how far the body has sunk.
        msg(level, player, "dig", (int) (DIG / 20f * 1000));
        // dig effect under the player's feet
        com.google.gson.JsonObject fx = LegacyServer.fxo("wform_dig", 0x5EF0DC, 5300);
        fx.add("p", LegacyServer.ja(player.position())); fx.addProperty("r", 2.2); fx.addProperty("shake", 0.35);
        LegacyServer.fx(level, player.position(), fx);
        return true;
    }

    private static void tick(MinecraftServer server) {
        if (ACTIVE.isEmpty()) return;
        // Iterates over a copy because finish and the remove below change ACTIVE during the loop,
        // which would break iteration over the live values.
        for (FormState st : ACTIVE.values().toArray(new FormState[0])) {
            ServerPlayer p = server.getPlayerList().getPlayer(st.player);
            // Here the entry is simply dropped; discarding the puppet relies on the death and
            // disconnect hooks having already called finish.
            if (p == null || !p.isAlive()) { ACTIVE.remove(st.player); continue; }
            // Any exception ends that form fully, so a failing form does not repeat the error
            // every tick.
            try { step(p, st); }
            catch (Throwable t) { AdminServer.LOG.warn("[niks] warden form: {}", t.toString()); finish(p, st, true); }
        }
    }

    /**
     * Advances one tick: t 1 to 35 digs, 36 spawns, 37 to 105 emerges, 106 roars and then falls
     * through into walking, which lasts until formEnd, and the burrow then runs for BURROW ticks.
     */
    private static void step(ServerPlayer player, FormState st) {
        ServerLevel level = player.level();
        st.ticks++;
        int t = st.ticks;
        boolean walking = t >= DIG + EMERGE && st.endAt < 0;

        // outside the walking phase the player is frozen at the anchor
        if (!walking) {
            // nailed to the spot: they can look around, but not move
            if (player.position().distanceToSqr(st.anchor) > 0.04) player.teleportTo(st.anchor.x, st.anchor.y, st.anchor.z);
            // The teleport above fires only past 0.2 blocks (0.04 squared); zeroing velocity every
            // tick and flagging hurtMarked keeps the client from drifting away in between.
            player.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
            player.hurtMarked = true;
        }

        // while walking, the healing aura pulses periodically
        if (walking && t % Math.max(10, NiksServer.cfg().form_heal_interval_ticks) == 0)
            NiksServer.formAura(player);

        // phase 1: dig — sculk spreads around, the ground cracks, the player sinks down
        if (t < DIG) {
            // Every third tick gives 11 particle bursts over ticks 3 to 33.
            if (t % 3 == 0) {
                net.minecraft.world.level.block.state.BlockState below = level.getBlockState(net.minecraft.core.BlockPos.containing(st.anchor).below());
                // air below: show sculk particles instead
                level.sendParticles(new net.minecraft.core.particles.BlockParticleOption(net.minecraft.core.particles.ParticleTypes.BLOCK,
                        below.isAir() ? net.minecraft.world.level.block.Blocks.SCULK.defaultBlockState() : below), st.anchor.x, st.anchor.y + 0.3, st.anchor.z, 26, 0.5, 0.25, 0.5, 0.15);
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.SCULK_SOUL, st.anchor.x, st.anchor.y + 0.4, st.anchor.z, 3, 0.4, 0.2, 0.4, 0.03);
            }
            // Plays on ticks 9, 18 and 27; tick 18, halfway through, also gets the dig sound.
            if (t % 9 == 0) snd(level, st.anchor, SoundEvents.ROOTED_DIRT_BREAK, 1.6f, 0.6f);
            if (t == 18) snd(level, st.anchor, SoundEvents.WARDEN_DIG, 2.0f, 0.7f);
            return;
        }

        // phase 2: materialize the puppet
        if (t == DIG) {
            // If create returns null the constructor is tried; if both fail, the form ends fully.
            Warden w = EntityTypes.WARDEN.create(level, EntitySpawnReason.MOB_SUMMONED);
            if (w == null) try { w = new Warden(EntityTypes.WARDEN, level); } catch (Throwable ignored) {}
            if (w == null) { AdminServer.LOG.warn("[niks] warden form: could not create the warden"); finish(player, st, true); return; }
            // Spawns at the anchor facing the player's yaw, with pitch 0.
            w.snapTo(st.anchor.x, st.anchor.y, st.anchor.z, player.getYRot(), 0);
            w.setCustomName(Component.literal(NAME));
            w.setCustomNameVisible(false);
            w.setSilent(true);
            w.setNoAi(true);                // the puppet is run by the player, not by vanilla AI
            // Persistence keeps the puppet from despawning, which is why leftovers have to be
            // killed at server start.
            w.setPersistenceRequired();
            w.addTag(TAG);
            // ownerOf reads this tag back, parsing the text after the six-character prefix as a
            // UUID.
            w.addTag("owner:" + player.getUUID());
            w.setPose(net.minecraft.world.entity.Pose.EMERGING);
            // The result is only logged; if the entity was not added, puppet() returns null on the
            // next tick and the form ends fully.
            boolean added = level.addFreshEntity(w);
            st.puppet = w.getUUID();
            AdminServer.LOG.info("[niks] warden form: puppet spawned={} at {}", added, st.anchor);
            // Sent once here and repeated later, since clients keep the first "hide" timestamp and
            // treat repeats as refreshes.
            msg(level, player, "hide", 0);        // hide the player, the owner switches to first person
            snd(level, st.anchor, SoundEvents.WARDEN_EMERGE, 3.0f, 1.0f);
            Fx.sound(level, st.anchor.x, st.anchor.y, st.anchor.z, "ground", 3.0f, 0.7f);
            return;
        }

        // Looked up only in the player's current level, so after a level change this is null and
        // the form ends; during the burrow a missing puppet is tolerated, because only particles
        // and timing remain.
        Warden w = puppet(player, st);
        if (w == null && st.endAt < 0) { AdminServer.LOG.warn("[niks] warden form: the puppet is gone (t={})", t); finish(player, st, true); return; }

        // phase 3: emerge
        if (t < DIG + EMERGE) {
            if (t % 4 == 0) {
                net.minecraft.world.level.block.state.BlockState below = level.getBlockState(net.minecraft.core.BlockPos.containing(st.anchor).below());
                level.sendParticles(new net.minecraft.core.particles.BlockParticleOption(net.minecraft.core.particles.ParticleTypes.BLOCK,
                        below.isAir() ? net.minecraft.world.level.block.Blocks.SCULK.defaultBlockState() : below), st.anchor.x, st.anchor.y + 0.2, st.anchor.z, 18, 0.7, 0.2, 0.7, 0.12);
            }
            // Repeats once a second (every 20 ticks) so that players who come into range also get
            // the phase.
            if (t % 20 == 0) msg(level, player, "hide", 0);  // the player stays hidden
            return;
        }

        // phase 4: the roar, the form is ready
        if (t == DIG + EMERGE) {
            // Ends the emerging pose; the walking code below runs on this same tick.
            w.setPose(net.minecraft.world.entity.Pose.STANDING);
            setScale(player, NiksServer.cfg().form_scale);
            net.minecraft.world.entity.ai.attributes.AttributeInstance spd = player.getAttribute(Attributes.MOVEMENT_SPEED);
            // ADD_MULTIPLIED_BASE with 0.35 adds 35 % of the base speed: a base of 0.1 becomes
            // 0.135. Removing first avoids adding a second modifier with the same id.
            if (spd != null) { spd.removeModifier(SPEED_ID);
        spd.addTransientModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(SPEED_ID, 0.35, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_MULTIPLIED_BASE)); }
            // Duration -1 makes the effect last until removed; the amplifier is the config level
            // minus one, clamped at 0, so level 2 gives amplifier 1. The flags are not ambient, no
            // particles, icon shown.
            player.addEffect(new net.minecraft.world.effect.MobEffectInstance(net.minecraft.world.effect.MobEffects.STRENGTH, -1, Math.max(0, NiksServer.cfg().form_strength_level - 1), false, false, true));
            player.addEffect(new net.minecraft.world.effect.MobEffectInstance(net.minecraft.world.effect.MobEffects.RESISTANCE, -1, Math.max(0, NiksServer.cfg().form_resistance_level - 1), false, false, true));
            snd(level, player.position(), SoundEvents.WARDEN_ROAR, 3.0f, 0.9f);
            com.google.gson.JsonObject roar = LegacyServer.fxo("wform_roar", 0x5EF0DC, 1400);
            roar.add("p", LegacyServer.ja(player.position())); roar.addProperty("r", 6); roar.addProperty("shake", 0.5);
            LegacyServer.fx(level, player.position(), roar);
            // The heal radius from the config is cut to an int for the message.
            NiksServer.toastPub(player, "ach", "Форма Вардена: игроки в радиусе " + (int) NiksServer.cfg().form_heal_radius + " блоков исцеляются. G — вернуть свой облик.");
        }

        if (st.endAt < 0) {
            // ===== walking: the puppet copies the player =====
            // the puppet's position and facing follow the player's
            w.snapTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), 0);
            w.setYHeadRot(player.getYHeadRot());
            w.setYBodyRot(player.yBodyRot);
            // The step sound needs horizontal speed above about 0.045 blocks per tick (0.002
            // squared), contact with the ground, and a tick divisible by 11.
            double sp = player.getDeltaMovement().horizontalDistanceSqr();
            if (t % 11 == 0 && sp > 0.002 && player.onGround())
                snd(level, player.position(), SoundEvents.WARDEN_STEP, 1.2f, 0.9f);
            // Every 40 ticks the hide message is refreshed and a heartbeat plays.
            if (t % 40 == 0) { msg(level, player, "hide", 0);
                Vec3 pp = player.position();
                net.minecraft.sounds.SoundEvent heartbeat = SoundEvents.WARDEN_HEARTBEAT;
                snd(level, pp, heartbeat, 1.0f, 1.0f); }
            if (t % 5 == 0)
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.SCULK_SOUL,
                        player.getX(), player.getY() + 2.4, player.getZ(), 1, 0.4, 0.3, 0.4, 0.01);
            // formEnd stays at Integer.MAX_VALUE until a toggle sets it to a reached tick count.
            if (t >= st.formEnd) {
                st.endAt = t;               // start the dig into the ground
                // The anchor moves to where the player stopped, so the next step pins them there
                // and not at the original spot.
                st.anchor = player.position();
                // Strength and resistance go now; removeScale also drops the speed bonus. From the
                // next tick walking is false and the player is frozen.
                removeScale(player); player.removeEffect(net.minecraft.world.effect.MobEffects.STRENGTH); player.removeEffect(net.minecraft.world.effect.MobEffects.RESISTANCE);
                w.setPose(net.minecraft.world.entity.Pose.DIGGING);
                snd(level, st.anchor, SoundEvents.WARDEN_DIG, 2.4f, 0.9f);
            }
            // Returning means the burrow block first runs on the next tick, where dt is 1.
            return;
            }

        // phase 5: burrow underground; the player stays at `anchor`
        int dt = t - st.endAt;
        if (dt % 3 == 0) {
            net.minecraft.world.level.block.state.BlockState below = level.getBlockState(net.minecraft.core.BlockPos.containing(st.anchor).below());
            level.sendParticles(new net.minecraft.core.particles.BlockParticleOption(net.minecraft.core.particles.ParticleTypes.BLOCK,
                    below.isAir() ? net.minecraft.world.level.block.Blocks.SCULK.defaultBlockState() : below), st.anchor.x, st.anchor.y + 0.3, st.anchor.z, 22, 0.7, 0.2, 0.7, 0.14);
        }
        // At dt 28, 44 - 28 = 16 ticks remain, which is 800 ms at 20 ticks per second, the
        // duration given for the rise.
        if (dt == 28) {
            msg(level, player, "rise", 800);      // push up from the ground, through the rubble
            snd(level, st.anchor, SoundEvents.ROOTED_DIRT_BREAK, 2.0f, 0.7f);
        }
        // Ends without the full flag, because the effects were already removed when the burrow
        // began.
        if (dt >= BURROW) finish(player, st, false);
    }

    /** End the form. Full — if it ended bypassing the burrow (death, disconnect). */
    static void finish(ServerPlayer player, FormState st, boolean full) {
        // Removed first, so the player no longer counts as in form even if the cleanup below
        // throws.
        ACTIVE.remove(st.player);
        try { Warden w = puppet(player, st);
            // The puppet may have been left behind in another level after a dimension change.
            if (w == null && st.puppet != null) for (ServerLevel l : player.level().getServer().getAllLevels())
                if (l.getEntity(st.puppet) instanceof Warden x) w = x;
            if (w != null) {
                // sculk burst where the puppet vanishes
                if (full) player.level().sendParticles(net.minecraft.core.particles.ParticleTypes.SCULK_SOUL,
                    w.getX(), w.getY() + 1.2, w.getZ(), 30, 0.6, 1.0, 0.6, 0.05);
                // Failures are swallowed so the modifier, effect and message cleanup below still
                // runs.
                w.discard(); } } catch (Throwable ignored) {}
        removeScale(player);
        // Only the full end removes effects here; a normal end already removed them at the start
        // of the burrow.
        if (full) { player.removeEffect(net.minecraft.world.effect.MobEffects.STRENGTH); player.removeEffect(net.minecraft.world.effect.MobEffects.RESISTANCE); }
        // On "off", clients drop the player's phase, and the player's own client restores the
        // camera it had saved.
        msg(player.level(), player, "off", 0);
        try { NiksServer.formEnded(player); } catch (Throwable ignored) {}
    }

    /**
     * Returns null when no id is set yet, or when the entity in the player's current level is
     * missing, dead or not a Warden.
     */
    static net.minecraft.world.entity.monster.warden.Warden puppet(ServerPlayer player, FormState st) {
        if (st.puppet == null) return null;
        return player.level().getEntity(st.puppet) instanceof Warden w && w.isAlive() ? w : null;
    }

    /**
     * Returns on the first owner tag whose UUID parses, even if that player is offline (null); a
     * tag that fails to parse is skipped.
     */
    static ServerPlayer ownerOf(net.minecraft.world.entity.monster.warden.Warden w) {
        for (String tg : w.entityTags()) if (tg.startsWith("owner:"))
            try { return w.level().getServer().getPlayerList().getPlayer(UUID.fromString(tg.substring(6))); } catch (Exception ignored) {}
        return null;
    }

    /** Plays the puppet's sonic boom. */
    static void sonic(ServerPlayer player) {
        // Does nothing when the player has no state or the puppet cannot be found.
        FormState st = ACTIVE.get(player.getUUID());
        if (st == null) return;
        Warden w = puppet(player, st); if (w == null) return;
        player.level().broadcastEntityEvent(w, (byte) 62); // the warden's own sonic boom animation
        snd(player.level(), w.position(), SoundEvents.WARDEN_SONIC_BOOM, 3.0f, 1.0f);
    }

    /**
     * Turns a factor into an ADD_MULTIPLIED_BASE amount of factor - 1 clamped at 0: 2.0 gives +1.0
     * (double size), and any factor of 1 or below gives no change.
     */
    private static void setScale(ServerPlayer player, double factor) {
        net.minecraft.world.entity.ai.attributes.AttributeInstance a = player.getAttribute(Attributes.SCALE);
        if (a == null) return;
        a.removeModifier(SCALE_ID);
        a.addTransientModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(SCALE_ID, Math.max(0, factor - 1), net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
    }

    /**
     * Removes both form modifiers, scale and speed; removing an absent one is harmless, so this is
     * called on every end.
     */
    private static void removeScale(ServerPlayer player) {
        net.minecraft.world.entity.ai.attributes.AttributeInstance a = player.getAttribute(Attributes.SCALE);
        if (a != null) a.removeModifier(SCALE_ID);
        net.minecraft.world.entity.ai.attributes.AttributeInstance s = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (s != null) s.removeModifier(SPEED_ID);
    }

    private static void snd(ServerLevel level, Vec3 pos, net.minecraft.sounds.SoundEvent sound, float vol, float pitch) {
        // A null player argument sends the sound to everyone nearby, the form's own player
        // included.
        level.playSound(null, pos.x, pos.y, pos.z, sound, SoundSource.PLAYERS, vol, pitch);
    }

    /**
     * Clients key the phase by the entity id sent here, not the UUID; ms tells them how long the
     * phase's movement lasts.
     */
    private static void msg(ServerLevel level, ServerPlayer player, String phase, int ms) {
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        o.addProperty("t", "wform");
        o.addProperty("id", player.getId());
        o.addProperty("ph", phase);
        o.addProperty("ms", ms);
        // Only players in the same level and within 160 blocks (25600 squared) get the message.
        for (ServerPlayer p : level.players())
            if (p.position().distanceToSqr(player.position()) < 160 * 160) LegacyServer.send(p, o);
    }
}
