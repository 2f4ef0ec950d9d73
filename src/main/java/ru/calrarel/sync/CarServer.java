/*
 * Registers the admin-only /calrarel-car command tree and the helpers it uses to spawn, find and
 * delete car entities. Player sources must pass AdminServer.canUse, while sources with no player,
 * such as the console, always pass. The spawn branch checks the model name against CarModels.ALL
 * before calling spawn(), which places the car a few blocks ahead of the player. The remove,
 * removeall and count branches all enumerate cars through cars(), so they only see entities in
 * loaded chunks.
 */
package ru.calrarel.sync;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** /calrarel-car — машины. Только для админ-листа (и консоли). */
final class CarServer {
    private CarServer() {}

    static void init() {
        // The whole literal tree is rebuilt and registered each time the registration event fires;
        // the requires check runs per source, so a null player lets non-player sources through
        // without the admin lookup.
        CommandRegistrationCallback.EVENT.register((dispatcher, ctx, sel) -> dispatcher.register(
                Commands.literal("calrarel-car")
                .requires(s -> s.getPlayer() == null || AdminServer.canUse(s.getServer(), s.getPlayer()))
                .then(Commands.literal("spawn")
                        .then(Commands.argument("model", StringArgumentType.word())
                                .suggests((c, b) -> {
                                    // Suggestions offer every key of CarModels.ALL, so
                                    // tab-completion matches exactly the names the containsKey
                                    // check below accepts.
                                    for (String m : CarModels.ALL.keySet()) b.suggest(m);
                                    return b.buildFuture();
                                })
                                .executes(c -> {
                                    ServerPlayer p = c.getSource().getPlayerOrException();
                                    String model = StringArgumentType.getString(c, "model");
                                    // Unknown names are rejected before any entity is built, and
                                    // the failure text lists the valid keys.
                                    if (!CarModels.ALL.containsKey(model)) {
                                        c.getSource().sendFailure(net.minecraft.network.chat.Component.literal(
                                                "Нет такой машины. Есть: " + String.join(", ", CarModels.ALL.keySet())));
                                        return 0;
                                    }
                                    // A null result means the level refused the entity; returning
                                    // 0 reports the failure as the command result.
                                    CarEntity car = spawn(p, model);
                                    if (car == null) {
                                        c.getSource().sendFailure(net.minecraft.network.chat.Component.literal("Не получилось поставить машину здесь."));
                                        return 0;
                                    }
                                    c.getSource().sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                                            "🚗 " + car.spec().name() + " стоит перед тобой. ПКМ — сесть (до 2 человек), W/S — газ/тормоз, A/D — руль, Shift — выйти."), true);
                                    return 1;
                                }))
                        // без аргумента — мустанг
                        .executes(c -> {
                            ServerPlayer p = c.getSource().getPlayerOrException();
                            // The no-argument form passes "mustang" straight to spawn() without
                            // the CarModels.ALL check used above.
                            CarEntity car = spawn(p, "mustang");
                            if (car == null) {
                                c.getSource().sendFailure(net.minecraft.network.chat.Component.literal("Не получилось поставить машину здесь."));
                                return 0;
                            }
                            c.getSource().sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                                    "🚗 Мустанг стоит перед тобой. ПКМ — сесть (до 2 человек), W/S — газ/тормоз, A/D — руль, Shift — выйти."), true);
                            return 1;
                        }))
                .then(Commands.literal("remove").executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    // Distances are compared squared, so best starts at 144 (12 squared) and only
                    // cars strictly nearer than 12 blocks qualify; a car 10 blocks away gives 100
                    // < 144 and becomes the candidate.
                    CarEntity near = null; double best = 12 * 12;
                    for (CarEntity car : cars(p.level())) {
                        double d = car.distanceToSqr(p);
                        if (d < best) { best = d; near = car; }
                    }
                    if (near == null) {
                        c.getSource().sendFailure(net.minecraft.network.chat.Component.literal("Рядом (12 блоков) нет машины."));
                        return 0;
                    }
                    // Riders are ejected first so they are not left attached to a discarded
                    // entity.
                    near.ejectPassengers();
                    near.discard();
                    c.getSource().sendSuccess(() -> net.minecraft.network.chat.Component.literal("Машина убрана."), true);
                    return 1;
                }))
                .then(Commands.literal("removeall").executes(c -> {
                    int n = 0;
                    for (ServerLevel lvl : c.getSource().getServer().getAllLevels()) {
                        // cars() returns a freshly built list, so discarding entities inside this
                        // loop does not alter the list being iterated.
                        for (CarEntity car : cars(lvl)) { car.ejectPassengers(); car.discard(); n++; }
                    }
                    final int fn = n;
                    c.getSource().sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                            "Убрано машин: " + fn + " (только в загруженных чанках)."), true);
                    return 1;
                }))
                .then(Commands.literal("count").executes(c -> {
                    int n = 0;
                    for (ServerLevel lvl : c.getSource().getServer().getAllLevels()) n += cars(lvl).size();
                    final int fn = n;
                    c.getSource().sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                            "Машин в загруженных чанках: " + fn), false);
                    return 1;
                }))));
    }

    /**
     * Collects the living CarEntity instances of one level into a new list; it is empty when none
     * are loaded.
     */
    static List<CarEntity> cars(ServerLevel lvl) {
        List<CarEntity> out = new ArrayList<>();
        for (Entity e : lvl.getAllEntities()) {
            if (e instanceof CarEntity car && car.isAlive()) out.add(car);
        }
        return out;
    }

    /**
     * Builds a car of the given model in the player's level and returns it, or null when
     * addFreshEntity rejects it.
     */
    static CarEntity spawn(ServerPlayer p, String model) {
        ServerLevel lvl = p.level();
        CarEntity car = new CarEntity(CarEntity.TYPE, lvl);
        car.setModel(model);
        Vec3 look = p.getLookAngle();
        // The look vector's vertical part is zeroed before normalizing, so pitch does not shorten
        // the offset; looking along (0.5, -0.7, 0.5) becomes about (0.707, 0, 0.707) × 3.5,
        // roughly 2.47 blocks along X and Z.
        Vec3 pos = p.position().add(new Vec3(look.x, 0, look.z).normalize().scale(3.5));
        // The car keeps the player's feet height, and its yaw is the player's yaw plus 90 degrees.
        car.snapTo(pos.x, p.getY(), pos.z, p.getYRot() + 90f, 0);
        // If the bounding box collides at that height, the car is moved up one block once; the new
        // spot is not checked again.
        if (!lvl.noCollision(car, car.getBoundingBox())) car.snapTo(pos.x, p.getY() + 1.0, pos.z, p.getYRot() + 90f, 0);
        if (!lvl.addFreshEntity(car)) return null;
        // A null player argument makes the anvil sound play for everyone near the spawn point.
        lvl.playSound(null, pos.x, pos.y, pos.z, net.minecraft.sounds.SoundEvents.ANVIL_LAND, net.minecraft.sounds.SoundSource.NEUTRAL, 0.6f, 0.6f);
        return car;
    }
}
