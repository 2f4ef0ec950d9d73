// Stand-in for Minecraft's net.minecraft.client.multiplayer.MultiPlayerGameMode (host stub, not the real class).
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.EntityHitResult;

/**
 * The local player's attack/interact actions. Each is logged; the launcher sets the handlers that
 * carry them to the server side.
 */
public class MultiPlayerGameMode {
    public interface AttackHandler { void attack(Player player, Entity target); }
    public interface InteractHandler { InteractionResult interact(Player player, Entity target, EntityHitResult hit, InteractionHand hand); }

    public final List<String> log = new ArrayList<>();
    public AttackHandler attackHandler = (p, t) -> {};
    public InteractHandler interactHandler = (p, t, h, hand) -> InteractionResult.PASS;

    /**
     * Unlike the real class, no packet is sent and the player does not strike the target locally;
     * it only logs and calls attackHandler.
     */
    public void attack(Player player, Entity target) {
        log.add("attack " + target.getId());
        attackHandler.attack(player, target);
    }

    public InteractionResult interact(Player player, Entity target, EntityHitResult hit, InteractionHand hand) {
        log.add("interact " + target.getId() + " " + hand);
        return interactHandler.interact(player, target, hit, hand);
    }
}
