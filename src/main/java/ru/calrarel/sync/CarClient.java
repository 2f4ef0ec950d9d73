/*
 * Client-only effects for the car. register installs the renderer for the car entity type and
 * fills the shared hook, so common entity code can reach sound and particle calls without
 * referencing client classes. On each client tick the entity passes its measured signed speed
 * through the hook into tick. tick plays engine sounds every eighth tick and emits exhaust smoke
 * and ground dust. When the seated passenger count changes, a start sound plays as long as anyone
 * is still seated.
 */
package ru.calrarel.sync;

import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Клиент-only: рендерер, звуки, частицы. */
final class CarClient {
    private CarClient() {}

    /**
     * Must run on the client before cars tick there, since the hook does nothing while h is unset.
     */
    static void register() {
        EntityRendererRegistry.register(CarEntity.TYPE, CarRenderer::new);
        CarClientHook.h = new CarClientHook.H() {
            public void tick(CarEntity c, double s) { CarClient.tick(c, s); }
            // n is the new passenger count, so emptying the car is silent while any change that
            // leaves someone seated plays the start sound.
            public void seats(CarEntity c, int n) { if (n > 0) play(c, "car.start", 1.1f, 1.0f); }
        };
    }

    /**
     * The event is built from the name on every call, and playLocalSound plays it only on this
     * client, 0.6 above the car origin, with no distance delay.
     */
    private static void play(CarEntity c, String name, float vol, float pitch) {
        Minecraft m = Minecraft.getInstance();
        if (m.level == null) return;
        SoundEvent ev = SoundEvent.createVariableRangeEvent(
                Identifier.fromNamespaceAndPath("calrarel_sync", name));
        m.level.playLocalSound(c.getX(), c.getY() + 0.6, c.getZ(),
                ev, SoundSource.NEUTRAL, vol, pitch, false);
    }

    /** Звуки двигателя + дым из выхлопных труб + пыль. */
    private static void tick(CarEntity c, double s) {
        // Empty cars stay silent and smokeless.
        if (c.getPassengers().isEmpty()) return;
        double a = Math.abs(s);
        if (c.tickCount % 8 == 0) {
            // k is speed as a share of top forward speed; e.g. speed 0.525 gives k 0.5, choosing
            // the rev sound at volume 0.725 and pitch 0.75+0.275+0.25*0.5 = 1.15.
            float k = (float) Mth.clamp(a / CarEntity.MAX_FWD, 0, 1);
            play(c, k > 0.08f ? "car.rev" : "car.idle", 0.55f + 0.35f * k,
                    0.75f + 0.55f * k + 0.25f * (k * 3 % 1));
        }

        // частицы выхлопа (две трубы сбоку сзади)
        if (c.tickCount % (a > 0.3 ? 1 : 3) == 0) {
            // Smoke spawns every tick above 0.3 blocks per tick and every third tick otherwise;
            // this fwd is opposite to the driving direction in CarEntity.drive, so the positive
            // rearZ places the pipes behind the car and the smoke drifts backwards.
            double rr = c.getYRot() * (float) (Math.PI / 180.0);
            Vec3 fwd = new Vec3(Math.sin(rr), 0, -Math.cos(rr));
            Vec3 right = new Vec3(Math.cos(rr), 0, Math.sin(rr));
            // side takes only -1 and 1, one pipe 0.5 blocks to each side.
            for (int side = -1; side <= 1; side += 2) {
                Vec3 p = c.position().add(fwd.scale(c.spec().rearZ()))
                        .add(right.scale(0.5 * side)).add(0, c.spec().exhaustY(), 0);
                c.level().addParticle(ParticleTypes.SMOKE, p.x, p.y, p.z,
                        fwd.x * 0.04, 0.02, fwd.z * 0.04);
            }
        }
        // Dust appears only on the ground above 0.55 blocks per tick, 1.6 blocks along the same
        // rear-pointing vector, spread randomly over a 1.6-block square.
        if (a > 0.55 && c.onGround()) {
            double rr = c.getYRot() * (float) (Math.PI / 180.0);
            Vec3 fwd = new Vec3(Math.sin(rr), 0, -Math.cos(rr));
            Vec3 dust = c.position().add(fwd.scale(1.6));
            c.level().addParticle(ParticleTypes.CLOUD, dust.x + (c.getRandom().nextDouble() - 0.5) * 1.6,
                    dust.y + 0.1, dust.z + (c.getRandom().nextDouble() - 0.5) * 1.6, 0, 0.02, 0);
        }
    }
}
