/*
 * Defines an exclusive familiar species with six abilities, controls who may be granted or summon
 * it, and drives its combat from the server tick. register adds the species and ability
 * definitions to the config, while adminGrant, blockedGrant and blockedSummon tie the species to
 * one reserved entitlement and one owner. Commands, manual slots and autoCast start abilities
 * through cast, which spends the cooldown and schedules a delayed action that tick later hands to
 * execute. Per-entity timers live in a weakly keyed State and cooldowns in an array keyed by the
 * familiar's store record. beforeHit and afterHit must bracket each attack so the temporary damage
 * modifier is added and then removed.
 */
package ru.calrarel.sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

final class Springtrap {
    static final String ID="springtrap",GRANT="calrarel:exclusive:springtrap";
    /**
     * Index order is shared with NAMES, DESCRIPTIONS and COOLDOWNS and with the action numbers
     * used throughout: 0 is the revive passive, 4 the marking passive, and 1, 2, 3 and 5 are the
     * castable abilities.
     */
    static final String[] CLIPS={"always_come_back","last_scream","hunt_in_the_dark","springlock_trap","aftons_trace","nightmare_0600"};
    private static final String[] NAMES={"Я всегда возвращаюсь","Последний крик","Охота в темноте","Пружинная ловушка","След Афтона","Кошмар 6:00"};
    private static final String[] DESCRIPTIONS={
        "После смертельного удара поднимается через 8 с с 40% здоровья. На 10 с урон +20%.",
        "Рывок к цели. Тьма на 3 с и замедление II на 4 с.",
        "Перемещение за спину врага в пределах 12 блоков. Следующий удар +50%.",
        "Устанавливает ловушку. Враг обездвижен на 2 с и кровоточит 5 с. /springtrap trap",
        "Каждая третья атака помечает цель на 8 с. Урон по ней +10%, невидимость не скрывает её.",
        "Тьма на 5 с в радиусе 12 блоков. На 12 с: скорость +35%, вампиризм 8%, добивание ниже 20% здоровья."
    };
    /**
     * Seconds; cast multiplies by 20 to get ticks, and interceptDeath hardcodes 3600 ticks, which
     * equals the 180 here. The zero at index 4 fits a passive that no path sends to cast.
     */
    private static final int[] COOLDOWNS={180,25,35,40,0,300};
    private static final DustParticleOptions EMBER=new DustParticleOptions(0xFFA43E,1.42f);
    private static final DustParticleOptions SHOCK=new DustParticleOptions(0x49E4FF,1.36f);
    private static final DustParticleOptions CURSE=new DustParticleOptions(0xD077FF,1.35f);
    private static final DustParticleOptions NIGHT=new DustParticleOptions(0xFF3253,1.45f);
    /**
     * Fixed identifiers let addOrUpdateTransientModifier replace the same modifier instead of
     * stacking it, and let it be removed by id later.
     */
    private static final Identifier DAMAGE=Identifier.fromNamespaceAndPath("calrarel_sync","springtrap_hit");
    private static final Identifier SPEED=Identifier.fromNamespaceAndPath("calrarel_sync","springtrap_speed");
    /**
     * Keyed weakly by entity, so a state goes away once its entity is no longer referenced, and a
     * different entity object gets its own State.
     */
    private static final Map<FamiliarEntity,State> STATES=new WeakHashMap<>();
    /**
     * Keyed by the store record from fam() rather than the entity, so a new entity for the same
     * record sees the same ready ticks; tick copies them back into cooldownUntil.
     */
    private static final Map<FamiliarStore.Fam,long[]> COOLDOWN_BY_FAMILIAR=new WeakHashMap<>();
    /**
     * Set to TRUE only inside adminGrant around the grant call and read by blockedGrant, so the
     * permission is scoped to one thread and one call.
     */
    private static final ThreadLocal<Boolean> ADMIN=new ThreadLocal<>();
    /**
     * Every long field holds an absolute game tick; zero for down and nightmare means inactive,
     * and action -1 means no ability is pending. aiBefore keeps the NoAi flag to restore after
     * revival. oldHealth, oldAbsorption, finisher and wounded carry data from beforeHit to
     * afterHit, and ambush marks that the next landed hit gets the hunt bonus.
     */
    private static final class State{
        long down,empowered,nightmare,startHunt,actionAt,trapUntil,markUntil,bleedUntil;
        int action=-1,hits;boolean ambush,aiBefore,wounded;
        float oldHealth,oldAbsorption,finisher;
        LivingEntity target,marked,bleeding;
        Vec3 trap,smokeDestination;
        long smokeArrival;
        long nextAutoCast;
        boolean departureShown;
    }
    /**
     * Builds a new array without the entries whose "id" is this species; every element must be an
     * object with a string "id", or the getters throw.
     */
    static JsonArray withoutExclusive(JsonArray source){
        JsonArray result=new JsonArray();
        for(JsonElement element:source){
            if(!ID.equals(element.getAsJsonObject().get("id").getAsString()))result.add(element);
        }
        return result;
    }
    static void install(FamiliarDefs.Config config){
        FamKit.install(config);
        register(config);
    }
    /**
     * Passive clips come first in species.abilities (0, 4, then 1, 2, 3, 5). Indices 0 and 4 get
     * kind "support" and all others "attack". Slots are "ult" for 5, "passive" for 0 and 4, and
     * "active" for the rest.
     */
    static void register(FamiliarDefs.Config config){
        if(config==null)return;
        FamiliarDefs.Species species=new FamiliarDefs.Species();
        species.id=ID;species.name="Спрингтрап";species.desc="Эксклюзивный фамильяр";species.health=36;species.damage=5;species.speed=.3;species.size=1;species.rarity=5;species.texture=ID;species.parts=List.of();species.abilities=List.of(CLIPS[0],CLIPS[4],CLIPS[1],CLIPS[2],CLIPS[3],CLIPS[5]);species.enabled=true;config.species.put(ID,species);
        for(int index=0;index<CLIPS.length;index++){
            FamiliarDefs.Ability ability=new FamiliarDefs.Ability(CLIPS[index],NAMES[index],index==0||index==4?"support":"attack",COOLDOWNS[index],DESCRIPTIONS[index]);ability.slot=index==5?"ult":index==0||index==4?"passive":"active";config.abilities.put(CLIPS[index],ability);
        }
    }
    /**
     * For this species the caller's entitlement is ignored and GRANT is used instead. The finally
     * clears the flag even if grant throws, so a later grant on the same thread is not treated as
     * admin. Other species pass through unchanged and without the flag.
     */
    static synchronized String adminGrant(UUID owner,String name,String species,String source,String entitlement,long price){
        if(!ID.equals(species))return FamiliarServer.grant(owner,name,species,source,entitlement,price);
        ADMIN.set(Boolean.TRUE);
        try{return FamiliarServer.grant(owner,name,species,source,GRANT,price);}finally{ADMIN.remove();}
    }
    // Springtrap may only be granted through adminGrant with its own entitlement; that entitlement is reserved for it
    static boolean blockedGrant(String species,String entitlement){
        // Trace: this species with the flag set and GRANT gives false, so the grant is allowed;
        // any other species carrying GRANT gives true whether or not the flag is set.
        return ID.equals(species)?!Boolean.TRUE.equals(ADMIN.get())||!GRANT.equals(entitlement):GRANT.equals(entitlement);
    }
    /**
     * This species is listed with unlock level 1 regardless of playerUnlock.
     */
    static int unlockForList(int playerUnlock,FamiliarDefs.Species species){
        return ID.equals(species.id)?1:FamiliarDefs.unlockLevel(playerUnlock);
    }
    /**
     * Returns false when no such familiar exists. For this species the summon is blocked unless
     * the familiar carries GRANT and the global grants entry for GRANT holds this player's UUID
     * string, so a copy whose reserved grant points to another player cannot act.
     */
    static boolean blockedSummon(ServerPlayer player,String id){
        FamiliarStore.Fam familiar=FamiliarStore.find(player.getUUID(),id);
        return familiar!=null&&ID.equals(familiar.species)&&(!GRANT.equals(familiar.grant)||!player.getUUID().toString().equals(FamiliarStore.data.grants.get(GRANT)));
    }

    private static boolean isSpringtrap(FamiliarEntity entity){
        return ID.equals(entity.speciesId);
    }

    /**
     * Each slot is the tick at which that clip becomes ready; a new array is all zeros, so every
     * clip starts ready.
     */
    private static long[] cooldown(FamiliarEntity entity){
        return COOLDOWN_BY_FAMILIAR.computeIfAbsent(entity.fam(),id->new long[CLIPS.length]);
    }

    private static State state(FamiliarEntity entity){
        return STATES.computeIfAbsent(entity,e->new State());
    }

    static boolean down(FamiliarEntity entity){
        return isSpringtrap(entity)&&state(entity).down!=0L;
    }

    /**
     * Returns true when the revive handles the event, whether starting it or already running, and
     * false for other species, client side or a revive still cooling down. When it starts, the
     * entity is pinned at 1 health with AI off for 160 ticks (8 s), and the previous NoAi flag is
     * saved for tick to restore.
     */
    static boolean interceptDeath(FamiliarEntity entity){
        if(!isSpringtrap(entity)||!(entity.level() instanceof ServerLevel level))return false;
        State state=state(entity);
        if(state.down!=0L)return true;
        long time=level.getGameTime();long[]cooldown=cooldown(entity);if(time<cooldown[0])return false;
        cooldown[0]=time+3600L;entity.cooldownUntil.put(CLIPS[0],cooldown[0]);
        state.down=time+160L;state.action=-1;state.aiBefore=entity.isNoAi();
        entity.setHealth(1);entity.setNoAi(true);entity.getNavigation().stop();entity.setDeltaMovement(Vec3.ZERO);
        animate(entity,0);level.sendParticles(ParticleTypes.ELECTRIC_SPARK,entity.getX(),entity.getY()+.31,entity.getZ(),16,.44,.28,.44,.10);
        return true;
    }

    static void registerCommands(CommandDispatcher<CommandSourceStack>dispatcher){
        LiteralArgumentBuilder<CommandSourceStack>root=Commands.literal(ID);
        // Words map to actions 1, 2, 3 and 5, and each lambda captures its own copy of action. The
        // first active springtrap that passes blockedSummon decides the result, even when its cast
        // fails.
        String[]words={"scream","hunt","trap","nightmare"};int[]actions={1,2,3,5};
        for(int index=0;index<words.length;index++){
            int action=actions[index];
            root.then(Commands.literal(words[index]).executes(context->{
                CommandSourceStack source=context.getSource();ServerPlayer player=source.getPlayerOrException();
                for(FamiliarEntity entity:FamiliarServer.activeOf(player.getUUID()))if(isSpringtrap(entity)&&!blockedSummon(player,entity.famId)){String error=cast(entity,(ServerLevel)entity.level(),action);if(error==null)return 1;source.sendFailure(Component.literal(error));return 0;}
                source.sendFailure(Component.literal("Сначала призови Спрингтрапа."));return 0;
            }));
        }
        // A player source needs AdminServer.canUse, while a source without a player, such as the
        // console, needs owner permission level. The target must be online because the UUID and
        // name are read from the live player.
        root.then(Commands.literal("give").requires(source->{ServerPlayer player=source.getPlayer();return player!=null?AdminServer.canUse(source.getServer(),player):Commands.hasPermission(Commands.LEVEL_OWNERS).test(source);}).then(Commands.argument("player",StringArgumentType.word()).executes(context->{
            CommandSourceStack source=context.getSource();String name=StringArgumentType.getString(context,"player");ServerPlayer target=source.getServer().getPlayerList().getPlayerByName(name);
            if(target==null){source.sendFailure(Component.literal("Игрок должен быть онлайн."));return 0;}
            String status=adminGrant(target.getUUID(),target.getGameProfile().name(),ID,"admin",GRANT,0);
            if(!"ok".equals(status)){source.sendFailure(Component.literal("duplicate".equals(status)?"Спрингтрап уже закреплён за владельцем.":"Ошибка выдачи: "+status));return 0;}
            source.sendSuccess(()->Component.literal("Спрингтрап выдан игроку "+target.getGameProfile().name()+"."),false);return 1;
        })));
        dispatcher.register(root);
    }
    // Manual slots 0..3 map to scream, hunt, nightmare and trap
    static String manual(ServerPlayer player,int slot){
        // The slot range is checked only once an eligible springtrap is found; without one, the
        // call goes to FamKit.manual with the same slot.
        for(FamiliarEntity entity:FamiliarServer.activeOf(player.getUUID()))if(isSpringtrap(entity)&&!blockedSummon(player,entity.famId)){if(slot<0||slot>3)return"Неизвестная способность.";return cast(entity,(ServerLevel)entity.level(),slot==2?5:slot==3?3:slot+1);}
        return FamKit.manual(player,slot);
    }
    static void entityTick(FamiliarEntity entity){if(!isSpringtrap(entity)||!entity.isAlive()||!(entity.level() instanceof ServerLevel level))return;tick(entity,level,entity.getOwner());}
    /**
     * For this species it reports the tick as handled without running FamKit.tick or any
     * springtrap logic here.
     */
    static boolean legacyTick(FamiliarEntity entity,ServerLevel level,LivingEntity owner){return isSpringtrap(entity)||FamKit.tick(entity,level,owner);}
    static boolean tick(FamiliarEntity entity,ServerLevel level,LivingEntity owner){
        if(!isSpringtrap(entity))return FamKit.tick(entity,level,owner);
        State state=state(entity);long time=level.getGameTime();long[]cooldown=cooldown(entity);
        // putIfAbsent restores still-running cooldowns on a new entity without overwriting values
        // that are already there.
        for(int index=0;index<cooldown.length;index++)if(cooldown[index]>time)entity.cooldownUntil.putIfAbsent(CLIPS[index],cooldown[index]);
        if(state.down!=0L){
            // While down, the rest of tick is skipped, so no pending action, trap, bleed or
            // auto-cast runs. The cues fire with 145 and 17 ticks remaining, that is 15 and 143
            // ticks into the 160-tick fall.
            if(time<state.down){entity.getNavigation().stop();if(state.down-time==145){cue(entity,level,"fall",.74f);}if(state.down-time==17){groundRing(level,entity.position(),EMBER,.86,16);level.sendParticles(ParticleTypes.ELECTRIC_SPARK,entity.getX(),entity.getY()+.19,entity.getZ(),18,.40,.12,.40,.095);}return true;}
            // On revive, health becomes 40% of max (14.4 with 36 max health), empowered grants the
            // damage bonus for 200 ticks (10 s), and the saved NoAi flag is restored.
            state.down=0;state.empowered=time+200L;entity.setHealth(entity.getMaxHealth()*.4f);entity.setNoAi(state.aiBefore);cue(entity,level,"restart",.78f);groundRing(level,entity.position(),EMBER,1.35,22);level.sendParticles(ParticleTypes.FLAME,entity.getX(),entity.getY()+.83,entity.getZ(),14,.42,.55,.42,.018);
        }
        // Scream executes 11 ticks after cast, so this sound lands 6 ticks in.
        if(state.action==1&&state.actionAt-time==5)cue(entity,level,"scream",.82f);
        // Hunt executes 10 ticks after cast. The departure smoke shows from 4 ticks before that,
        // and departureShown limits it to one showing per cast.
        if(state.action==2&&!state.departureShown&&time>=state.actionAt-4){smoke(level,entity.position());cue(entity,level,"vanish",.70f);state.departureShown=true;}
        // The arrival smoke plays 2 ticks after the teleport that execute performs.
        if(state.smokeDestination!=null&&time>=state.smokeArrival){smoke(level,state.smokeDestination);cue(entity,level,"emerge",.72f);level.sendParticles(ParticleTypes.SCULK_SOUL,state.smokeDestination.x,state.smokeDestination.y+.48,state.smokeDestination.z,11,.34,.43,.34,.06);state.smokeDestination=null;}
        // During the 33-tick nightmare windup, horizontal motion is zeroed but vertical motion is
        // kept, so the entity still falls; the ring appears 22 ticks in.
        if(state.action==5&&time<state.actionAt){entity.getNavigation().stop();entity.setDeltaMovement(new Vec3(0,entity.getDeltaMovement().y,0));if(state.actionAt-time==11)groundRing(level,entity.position(),NIGHT,.89,18);}
        // action is cleared before execute so that a pending action runs once.
        if(state.action>=0&&time>=state.actionAt){int action=state.action;state.action=-1;execute(entity,level,state,action,time);}
        // The mark drops when it expires, or when the target dies, moves beyond 20 blocks or fails
        // safeTarget.
        if(state.marked!=null&&(time>=state.markUntil||!valid(entity,state.marked,20)))state.marked=null;
        // An invisible marked target is forced as the target and re-pathed every 5 ticks, except
        // in behaviours 0 and 3.
        if(state.marked!=null&&state.marked.isInvisible()&&entity.behavior()!=0&&entity.behavior()!=3){entity.setTarget(state.marked);if(time%5==0)entity.getNavigation().moveTo(state.marked,1);}
        // The trap is checked on even ticks within 0.85 blocks. The first enemy found gets
        // Slowness with amplifier 127 for 40 ticks, zero velocity, 3 damage and a 100-tick bleed,
        // and the trap is spent. An untriggered trap lapses after 400 ticks (20 s).
        if(state.trap!=null){if(time>=state.trapUntil)state.trap=null;else if(time%2==0){List<? extends LivingEntity>enemies=FamKit.enemies(entity,level,state.trap,.85);if(!enemies.isEmpty()){LivingEntity enemy=enemies.getFirst();enemy.addEffect(new MobEffectInstance(MobEffects.SLOWNESS,40,127),entity);enemy.setDeltaMovement(Vec3.ZERO);damage(entity,level,enemy,3);state.bleeding=enemy;state.bleedUntil=time+100L;groundRing(level,state.trap,EMBER,1.16,22);level.sendParticles(ParticleTypes.ELECTRIC_SPARK,state.trap.x,state.trap.y+.27,state.trap.z,24,.34,.22,.34,.13);cueAt(level,state.trap,"trap_snap",.81f);state.trap=null;}}}
        // Bleed deals damage whenever a multiple of 20 ticks remains, skipping the trigger tick
        // itself. With the trigger at T, 1 damage lands at T+20, 40, 60, 80 and 100.
        // invulnerableTime is reset so the hurt cooldown does not swallow these hits.
        if(state.bleeding!=null){if(time>state.bleedUntil||!state.bleeding.isAlive()||state.bleeding.level()!=level)state.bleeding=null;else if((state.bleedUntil-time)%20==0&&time!=state.bleedUntil-100L){state.bleeding.invulnerableTime=0;damage(entity,level,state.bleeding,1);}}
        // Removes the nightmare speed bonus when the 240-tick window ends.
        if(state.nightmare!=0&&time>=state.nightmare){state.nightmare=0;entity.getAttribute(Attributes.MOVEMENT_SPEED).removeModifier(SPEED);}
        if(state.nightmare>time&&time%20==0)groundRing(level,entity.position(),NIGHT,1.42,14);
        // Auto-casting needs the owner to be a live, non-spectating player in the same level
        // within 32 blocks (1024 squared). This entity must also be the owner's current active
        // instance for famId.
        if(owner instanceof ServerPlayer player&&player.isAlive()&&!player.isSpectator()&&player.level()==level&&entity.distanceToSqr(player)<=1024&&FamiliarServer.activeById(player.getUUID(),entity.famId)==entity)autoCast(entity,level);
        return true;
    }
    /**
     * Returns true only when a cast started. The 10-tick throttle is set before the line-of-sight
     * check, so a blocked view also waits, and a successful cast pushes it to 45 ticks. Priority
     * is nightmare, then hunt, trap and scream.
     */
    static boolean autoCast(FamiliarEntity entity,ServerLevel level){State state=state(entity);long time=level.getGameTime();int behavior=entity.behavior();LivingEntity target=entity.getTarget();
        if(behavior==0||behavior==3||state.action>=0||state.down!=0||time<state.nextAutoCast||!valid(entity,target,12))return false;state.nextAutoCast=time+10L;long[]cooldown=cooldown(entity);double distance=entity.distanceToSqr(target);
        if(!entity.hasLineOfSight(target))return false;
        // Nightmare fires when the target has at least 40 max health, own health is at or below
        // half, or two or more enemies are within 12 blocks.
        if(time>=cooldown[5]&&(target.getMaxHealth()>=40||entity.getHealth()<=entity.getMaxHealth()*.5f||FamKit.enemies(entity,level,entity.position(),12).size()>=2))return cast(entity,level,5)==null;
        // Hunt needs the target at least 4 blocks away (16 squared), no unused ambush, and a spot
        // behind the target within 12 blocks that the hitbox fits into.
        if(time>=cooldown[2]&&!state.ambush&&distance>=16){Vec3 offset=behind(target).subtract(entity.position());if(offset.lengthSqr()<=144&&level.noCollision(entity,entity.getBoundingBox().move(offset)))return cast(entity,level,2)==null;}
        // Trap fires when the target is within about 2.65 blocks (7 squared), no trap is placed
        // and the entity stands on ground.
        if(time>=cooldown[3]&&distance<=7&&state.trap==null&&entity.onGround())return cast(entity,level,3)==null;
        if(time>=cooldown[1])return cast(entity,level,1)==null;return false;
    }
    /**
     * Pitch 0 gives the target's horizontal facing, and the point is 1.1 blocks behind it at the
     * target's height.
     */
    private static Vec3 behind(LivingEntity target){return target.position().subtract(Vec3.directionFromRotation(0,target.getYRot()).scale(1.1));}
    /**
     * Returns null on success, otherwise a message. The remaining time rounds up to whole seconds:
     * 21 ticks left gives (21+19)/20 = 2 s.
     */
    private static String cast(FamiliarEntity entity,ServerLevel level,int action){State state=state(entity);long time=level.getGameTime();if(state.down!=0||state.action>=0)return"Спрингтрап занят.";long[]cooldown=cooldown(entity);if(time<cooldown[action])return NAMES[action]+": "+((cooldown[action]-time+19)/20)+" с.";LivingEntity target=entity.getTarget();
        // Scream and hunt fall back to the first enemy within 12 blocks, while trap and nightmare
        // keep whatever target there is, possibly none.
        if((action==1||action==2)&&!valid(entity,target,12)){List<? extends LivingEntity>enemies=FamKit.enemies(entity,level,entity.position(),12);if(enemies.isEmpty())return"Нет подходящей цели в радиусе 12 блоков.";target=enemies.getFirst();}
        // The cooldown is spent at cast time, so an action that execute later abandons still uses
        // it. The delays are 11, 10, 16 and 33 ticks for actions 1, 2, 3 and 5.
        cooldown[action]=time+20L*COOLDOWNS[action];entity.cooldownUntil.put(CLIPS[action],cooldown[action]);state.action=action;state.nextAutoCast=time+45L;state.actionAt=time+switch(action){case 1->11L;case 2->10L;case 3->16L;default->33L;};
        state.target=target;if(action==2)state.departureShown=false;
        if(action==5){entity.getNavigation().stop();cue(entity,level,"nightmare",.72f);}animate(entity,action);return null;
    }
    private static void execute(FamiliarEntity entity,ServerLevel level,State state,int action,long time){
        // Scream and hunt re-check the target when they fire, since it may have moved, died or
        // left during the delay.
        LivingEntity target=state.target;state.target=null;
        switch(action){
            // Sets a velocity of 1.3 toward the target plus 0.15 upward, then applies Darkness for
            // 60 ticks and Slowness with amplifier 1 for 80 ticks.
            case 1->{if(!valid(entity,target,12))return;entity.setTarget(target);Vec3 direction=target.position().subtract(entity.position());entity.setDeltaMovement(direction.normalize().scale(1.3).add(0,.15,0));entity.getNavigation().moveTo(target,1.4);target.addEffect(new MobEffectInstance(MobEffects.DARKNESS,60),entity);target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS,80,1),entity);shockwave(level,entity.position(),direction);}
            // Range and collision are rechecked at the destination, and on success ambush arms the
            // +50% bonus for the next hit.
            case 2->{if(!valid(entity,target,12))return;Vec3 destination=behind(target);Vec3 offset=destination.subtract(entity.position());if(offset.lengthSqr()>144||!level.noCollision(entity,entity.getBoundingBox().move(offset)))return;entity.teleportTo(destination.x,destination.y,destination.z);state.smokeDestination=destination;state.smokeArrival=time+2L;entity.setTarget(target);state.ambush=true;}
            case 3->{state.trap=entity.position();state.trapUntil=time+400L;groundRing(level,state.trap,EMBER,.64,16);level.sendParticles(ParticleTypes.ELECTRIC_SPARK,state.trap.x,state.trap.y+.18,state.trap.z,14,.36,.13,.36,.07);cueAt(level,state.trap,"trap_arm",.76f);}
            // Gives 240 ticks (12 s) of +35% speed as a total multiplier, plus 100 ticks of
            // Darkness for every enemy within 12 blocks.
            case 5->{state.nightmare=time+240;entity.getAttribute(Attributes.MOVEMENT_SPEED).addOrUpdateTransientModifier(new AttributeModifier(SPEED,.35,AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));for(LivingEntity enemy:FamKit.enemies(entity,level,entity.position(),12))enemy.addEffect(new MobEffectInstance(MobEffects.DARKNESS,100),entity);groundRing(level,entity.position(),NIGHT,1.15,20);groundRing(level,entity.position(),NIGHT,2.52,32);level.sendParticles(ParticleTypes.SCULK_SOUL,entity.getX(),entity.getY()+.57,entity.getZ(),29,.72,.58,.72,.075);cue(entity,level,"nightmare_hit",.88f);}
        }
    }
    /**
     * Bonuses multiply, so empowered, ambush and mark together give 1.2 × 1.5 × 1.1 = 1.98,
     * applied as a +0.98 total multiplier. finisher is 40% of attack damage, read before this
     * modifier is added. Health and absorption are captured for the lifesteal in afterHit, and
     * wounded records whether the target was under 20% before the hit.
     */
    static void beforeHit(FamiliarEntity entity,ServerLevel level,Entity target){if(!isSpringtrap(entity)||!(target instanceof LivingEntity livingTarget))return;State state=state(entity);long time=level.getGameTime();double bonus=1;if(time<state.empowered)bonus*=1.2;if(state.ambush)bonus*=1.5;if(livingTarget==state.marked&&time<state.markUntil)bonus*=1.1;AttributeInstance attribute=entity.getAttribute(Attributes.ATTACK_DAMAGE);state.finisher=(float)attribute.getValue()*.4f;state.oldHealth=livingTarget.getHealth();state.oldAbsorption=livingTarget.getAbsorptionAmount();state.wounded=livingTarget.getHealth()<livingTarget.getMaxHealth()*.2f;if(bonus!=1)attribute.addOrUpdateTransientModifier(new AttributeModifier(DAMAGE,bonus-1,AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));}
    /**
     * The damage modifier is removed before the hit check so it does not outlast the attack; a
     * miss leaves ambush armed.
     */
    static boolean afterHit(boolean hit,FamiliarEntity entity,ServerLevel level,Entity target){if(!isSpringtrap(entity)||!(target instanceof LivingEntity livingTarget))return hit;entity.getAttribute(Attributes.ATTACK_DAMAGE).removeModifier(DAMAGE);if(!hit)return false;State state=state(entity);long time=level.getGameTime();state.ambush=false;state.hits++;
        // Every third landed hit (3rd, 6th, ...) marks a living target for 160 ticks (8 s).
        if(state.hits%3==0&&livingTarget.isAlive()){state.marked=livingTarget;state.markUntil=time+160L;animate(entity,4);groundRing(level,livingTarget.position().add(0,livingTarget.getBbHeight()*.36,0),CURSE,.56,16);level.sendParticles(ParticleTypes.WITCH,livingTarget.getX(),livingTarget.getY()+.73,livingTarget.getZ(),17,.26,.38,.26,.04);cueAt(level,livingTarget.position(),"mark",.64f);}
        // During nightmare, a target that was under 20% and survived takes finisher damage past
        // its hurt cooldown, which is then restored to the larger value. Lifesteal heals 8% of the
        // health plus absorption lost, finisher included: going from 20 to 8 heals 0.96.
        if(time<state.nightmare){if(state.wounded&&livingTarget.isAlive()){int protection=livingTarget.invulnerableTime;livingTarget.invulnerableTime=0;damage(entity,level,livingTarget,state.finisher);livingTarget.invulnerableTime=Math.max(protection,livingTarget.invulnerableTime);}float amount=state.oldHealth+state.oldAbsorption-livingTarget.getHealth()-livingTarget.getAbsorptionAmount();if(amount>0)entity.heal(amount*.08f);}
        return true;
    }
    /**
     * Compares squared distances, so radius 12 means 144.
     */
    private static boolean valid(FamiliarEntity entity,LivingEntity target,double radius){return target!=null&&target.isAlive()&&target.level()==entity.level()&&entity.distanceToSqr(target)<=radius*radius&&FamiliarServer.safeTarget(entity,target);}
    private static void damage(FamiliarEntity entity,ServerLevel level,LivingEntity target,float amount){target.hurtServer(level,entity.damageSources().mobAttack(entity),amount);}
    private static void smoke(ServerLevel level,Vec3 position){level.sendParticles(HuntSmoke.TYPE,position.x,position.y+.90,position.z,1,0,0,0,0);level.sendParticles(ParticleTypes.LARGE_SMOKE,position.x,position.y+.63,position.z,13,.44,.42,.44,.025);}
    private static void cue(FamiliarEntity entity,ServerLevel level,String key,float volume){cueAt(level,entity.position(),key,volume);}
    /**
     * Keys with no registered sound are skipped silently.
     */
    private static void cueAt(ServerLevel level,Vec3 position,String key,float volume){SoundEvent sound=SpringtrapSounds.event(key);if(sound!=null)level.playSound(null,position.x,position.y,position.z,sound,SoundSource.HOSTILE,volume,1f);}
    /**
     * Spreads count particles evenly on a circle 0.15 above center; a count of 16 gives a step of
     * 22.5 degrees.
     */
    private static void groundRing(ServerLevel level,Vec3 center,DustParticleOptions particle,double radius,int count){for(int index=0;index<count;index++){double angle=index*(Math.PI*2/count);level.sendParticles(particle,center.x+Math.cos(angle)*radius,center.y+.15,center.z+Math.sin(angle)*radius,1,0,0,0,0);}}
    /**
     * The dash direction is flattened, and when it has no horizontal part it falls back to +Z so
     * the rings still have an orientation. side is perpendicular to it on the ground plane.
     */
    private static void shockwave(ServerLevel level,Vec3 origin,Vec3 dash){Vec3 forward=new Vec3(dash.x,0,dash.z).normalize();if(forward.lengthSqr()<1.0e-3)forward=new Vec3(0,0,1);Vec3 side=new Vec3(-forward.z,0,forward.x);
        // Draws three rings in the plane across the dash, with radii 0.30, 0.52 and 0.74, centred
        // 0.65, 1.22 and 1.79 blocks ahead at height 1.22.
        for(int ring=0;ring<3;ring++){double radius=.30+.22*ring;Vec3 center=origin.add(forward.scale(.65+.57*ring)).add(0,1.22,0);for(int index=0;index<14;index++){double angle=index*(Math.PI*2/14);Vec3 position=center.add(side.scale(radius*Math.cos(angle))).add(0,radius*Math.sin(angle),0);level.sendParticles(SHOCK,position.x,position.y,position.z,1,0,0,0,0);}}
        level.sendParticles(ParticleTypes.SONIC_BOOM,origin.x+forward.x*.62,origin.y+1.22,origin.z+forward.z*.62,1,0,0,0,0);
    }
    private static void animate(FamiliarEntity entity,int action){FamiliarServer.fx(entity,"springtrap_clip",CLIPS[action]);}
}
