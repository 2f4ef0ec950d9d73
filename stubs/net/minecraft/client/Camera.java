// Stand-in for Minecraft's net.minecraft.client.Camera (host stub, not the real class).
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

/** The view point: at the local player's eyes when there is one, else at the origin. */
public class Camera {
    public Vec3 position() {
        var p = Minecraft.getInstance().player;
        // There is no third-person offset here, unlike the real camera.
        return p == null ? Vec3.ZERO : new Vec3(p.getX(), p.getEyeY(), p.getZ());
    }
}
