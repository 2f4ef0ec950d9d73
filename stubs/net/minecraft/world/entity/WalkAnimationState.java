// Stand-in for Minecraft's net.minecraft.world.entity.WalkAnimationState (host stub, not the real class).
package net.minecraft.world.entity;

/** Limb-swing state for rendering: speed eases toward the target, position advances by speed. */
public class WalkAnimationState {
    private float speed, position;

    public void update(float targetSpeed, float factor, float positionScale) {
        speed += (targetSpeed - speed) * factor;
        position += speed * positionScale;
    }
    public float speed() { return speed; }
    public float position() { return position; }
}
