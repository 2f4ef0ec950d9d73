// Stand-in for Minecraft's net.minecraft.world.entity.player.Player (host stub, not the real class).
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A player: profile (UUID + name), inventory, abilities. Game mode lives in the server/client
 * subclasses; here isCreative() follows abilities.instabuild and isSpectator() is false.
 * Items dropped for lack of room are kept in {@link #dropped}.
 */
public abstract class Player extends LivingEntity {
    protected static final EntityDataAccessor<Byte> DATA_PLAYER_MODE_CUSTOMISATION =
            SynchedEntityData.defineId(Player.class, EntityDataSerializers.BYTE);

    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    public final List<ItemStack> dropped = new ArrayList<>();

    protected Player(Level level, GameProfile profile) {
        super(EntityTypes.PLAYER, level);
        this.gameProfile = profile;
        this.uuid = profile.id();
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_PLAYER_MODE_CUSTOMISATION, (byte) 0);
    }

    @Override protected void defaultAttributes() {
        setBase(Attributes.MOVEMENT_SPEED, 0.1);
        setBase(Attributes.ATTACK_DAMAGE, 1);
    }

    public GameProfile getGameProfile() { return gameProfile; }
    @Override public Component getName() { return Component.literal(gameProfile.name()); }
    @Override public String getScoreboardName() { return gameProfile.name(); }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    /** Called after abilities change; the server player sends them to its client. */
    public void onUpdateAbilities() {}
    public FoodData getFoodData() { return foodData; }
    @Override public SoundSource getSoundSource() { return SoundSource.PLAYERS; }
    public boolean isCreative() { return abilities.instabuild; }
    @Override public boolean isSpectator() { return false; }
    /**
     * The eye height is fixed at the standing height times scale, whatever the pose; in the real
     * game it drops when the player crouches or swims.
     */
    @Override public float getEyeHeight() { return 1.62f * getScale(); }

    /** A melee attack (what the game mode runs after AttackEntityCallback passes): meleeDamage() as a player attack. */
    public void attack(Entity target) {
        // Deals only meleeDamage(); unlike the real attack, there is no attack-strength cooldown,
        // critical hit, sweep or knockback.
        if (level() instanceof ServerLevel sl && target.hurtServer(sl, damageSources().playerAttack(this), meleeDamage()))
            setLastHurtMob(target);
    }

    @Override protected boolean removeAfterDeath() { return false; }
    /** Players with invulnerable abilities (creative, spectator) take no damage. */
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Every source is refused here; the real player still takes damage types tagged as
        // bypassing invulnerability, such as falling out of the world.
        return !abilities.invulnerable && super.hurtServer(level, source, amount);
    }
    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }

    /** Throws the stack out of the inventory; the stand-in keeps it in {@link #dropped}. */
    public void drop(ItemStack stack) { dropped.add(stack); }
}
