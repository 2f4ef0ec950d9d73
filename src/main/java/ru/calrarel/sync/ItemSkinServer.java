package ru.calrarel.sync;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.equipment.EquipmentAsset;
import net.minecraft.world.item.equipment.EquipmentAssets;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import net.minecraft.world.level.block.entity.BannerPatterns;

/**
 * Server-side item skins. Binds cosmetic item models, equipment assets and shield
 * banner patterns to the stacks in a player's inventory, so every viewer sees them
 * through the item components. Cosmetic, no stats.
 */
final class ItemSkinServer {
    // Item model of the classic sword skin.
    private static final Identifier SWORD  = Identifier.fromNamespaceAndPath("calrarel_sync", "deep_blade");
    // Guardian equipment asset worn by the classic armour skin.
    private static final ResourceKey<EquipmentAsset> ARMOR = ResourceKey.create(EquipmentAssets.ROOT_ID,
            Identifier.fromNamespaceAndPath("calrarel_sync", "infected_guardian"));
    // Inventory-icon model per slot; also the set of slots armour skins apply to.
    private static final Map<EquipmentSlot, Identifier> ARMOR_ICON = Map.of(
            EquipmentSlot.HEAD,  Identifier.fromNamespaceAndPath("calrarel_sync", "infected_guardian_helmet"),
            EquipmentSlot.CHEST, Identifier.fromNamespaceAndPath("calrarel_sync", "infected_guardian_chestplate"),
            EquipmentSlot.LEGS,  Identifier.fromNamespaceAndPath("calrarel_sync", "infected_guardian_leggings"),
            EquipmentSlot.FEET,  Identifier.fromNamespaceAndPath("calrarel_sync", "infected_guardian_boots"));
    // Vanilla equipment materials that armour skins may override. A stack whose
    // equippable asset isn't one of these is never touched.
    private static final Set<String> ARMOR_MATERIALS =
            Set.of("leather", "chainmail", "iron", "gold", "diamond", "netherite", "copper", "turtle_scute");
    private static final String MARK = "calrarel_skin"; // CustomData key marking a shield WE re-patterned.
    private static long ticks;

    private ItemSkinServer() {}

    static void init() {
        ServerTickEvents.END_SERVER_TICK.register(ItemSkinServer::tick);
    }

    private static void tick(MinecraftServer server) {
        ticks++;
        // Runs once every 20 ticks, so a swapped or replaced stack picks its skin up again within
        // that window. The counter is local to this class.
        if (ticks % 20 != 0) return; // re-bind in case the item was swapped/replaced
        for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
            // A failure for one player is logged at debug level and doesn't stop the other players
            // from being refreshed.
            try { refresh(sp); } catch (Throwable t) { AdminServer.LOG.debug("Item skins: {}", t.toString()); }
        }
    }

    static void refresh(ServerPlayer sp) {
        // Without cosmetic state, nothing is bound or reverted, so the stacks keep whatever they
        // already carry.
        if (!CosmeticServer.known(sp.getUUID())) return; // no cosmetic state for this player yet
        String swordMe = CosmeticServer.equipped(sp.getUUID(), "skin_sword");
        // The id "skin_sword" maps to the classic model, and other ids go through WeaponSkins. A
        // null model makes model() revert one of ours to the default.
        Identifier sword = "skin_sword".equals(swordMe) ? SWORD
                : (swordMe != null && WeaponSkins.SWORDS.containsKey(swordMe)
                        ? Identifier.fromNamespaceAndPath("calrarel_sync", WeaponSkins.SWORDS.get(swordMe)) : null);
        String trident = CosmeticServer.equipped(sp.getUUID(), "skin_trident");
        Identifier tri = (trident != null && WeaponSkins.TRIDENTS.containsKey(trident))
                ? Identifier.fromNamespaceAndPath("calrarel_sync", WeaponSkins.TRIDENTS.get(trident)) : null;
        // Mace and axe bind item models from the weapon skins; the shield uses a banner-pattern re-skin.
        String maceKey = CosmeticServer.equipped(sp.getUUID(), "skin_mace");
        Identifier mace = (maceKey != null && WeaponSkins.MACES.containsKey(maceKey))
                ? Identifier.fromNamespaceAndPath("calrarel_sync", WeaponSkins.MACES.get(maceKey)) : null;
        String axeKey = CosmeticServer.equipped(sp.getUUID(), "skin_axe");
        Identifier axe  = (axeKey != null && WeaponSkins.AXES.containsKey(axeKey))
                ? Identifier.fromNamespaceAndPath("calrarel_sync", WeaponSkins.AXES.get(axeKey)) : null;
        String armorMe = CosmeticServer.equipped(sp.getUUID(), "skin_armor");  // skin WE apply over worn armor
        // Only this exact id turns the re-pattern on. Any other value, or null, makes shield()
        // restore a shield we marked.
        boolean guardian = "skin_shield_guardian".equals(CosmeticServer.equipped(sp.getUUID(), "skin_shield"));

        Inventory inv = sp.getInventory();
        // Walks every slot of the container, so armour stacks are skinned wherever they sit, not
        // only when worn.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.isEmpty()) continue;
            // The first match wins. Whatever isn't a weapon or shield goes to armor(), which
            // returns early for items that aren't vanilla material armour.
            if (s.is(ItemTags.SWORDS)) model(s, sword);
            else if (s.is(Items.TRIDENT)) model(s, tri);
            else if (s.is(Items.MACE)) model(s, mace);
            else if (s.is(ItemTags.AXES)) model(s, axe);
            else if (s.is(Items.SHIELD)) shield(sp, s, guardian);
            else armor(s, armorMe);
        }
    }

    /**
     * "Try on" preview: returns a throwaway iron piece for {@code slot} with the armour
     * skin {@code skinId} applied, without changing the saved equip.
     */
    static ItemStack previewArmor(EquipmentSlot slot, String skinId) {
        // Any slot other than HEAD, CHEST or LEGS gets boots.
        ItemStack probe = new ItemStack(switch (slot) {
            case HEAD  -> Items.IRON_HELMET;
            case CHEST -> Items.IRON_CHESTPLATE;
            case LEGS  -> Items.IRON_LEGGINGS;
            default    -> Items.IRON_BOOTS;
        });
        armor(probe, skinId);
        return probe;
    }

    /**
     * Build a preview stack for the wardrobe. Weapons return a fresh item with the
     * skin's model bound; armour returns a vanilla iron piece carrying the Guardian
     * equippable; the shield carries the Guardian banner. Unknown kinds give an empty stack.
     */
    static ItemStack preview(String kind, RegistryAccess access) {
        ItemStack st = switch (kind) {
            // The sword preview always shows the classic model, whichever sword skin is equipped.
            case "sword"  -> { ItemStack s = new ItemStack(Items.DIAMOND_SWORD); s.set(DataComponents.ITEM_MODEL, SWORD); yield s; }
            case "helmet"  -> { ItemStack s = new ItemStack(Items.IRON_HELMET);      armor(s, "skin_armor"); yield s; }
            case "chest"   -> { ItemStack s = new ItemStack(Items.IRON_CHESTPLATE);  armor(s, "skin_armor"); yield s; }
            case "legs"    -> { ItemStack s = new ItemStack(Items.IRON_LEGGINGS);    armor(s, "skin_armor"); yield s; }
            case "boots"   -> { ItemStack s = new ItemStack(Items.IRON_BOOTS);       armor(s, "skin_armor"); yield s; }
            case "shield"  -> {
                ItemStack s = new ItemStack(Items.SHIELD);
                // Same base colour and patterns as the re-skinned held shield.
                try {
                    // If the lookup throws, no colour is set. If a later pattern lookup throws,
                    // the stack keeps the cyan base without patterns.
                    var reg = access.lookupOrThrow(Registries.BANNER_PATTERN);
                    s.set(DataComponents.BASE_COLOR, DyeColor.CYAN);
                    var gradient = reg.getOrThrow(BannerPatterns.GRADIENT);
                    var flow     = reg.getOrThrow(BannerPatterns.FLOW);
                    var curly    = reg.getOrThrow(BannerPatterns.CURLY_BORDER);
                    s.set(DataComponents.BANNER_PATTERNS,
                            new BannerPatternLayers.Builder()
                                    .add(gradient, DyeColor.BLACK)
                                    .add(flow, DyeColor.LIGHT_BLUE)
                                    .add(curly, DyeColor.BLACK)
                                    .build());
                } catch (Throwable ignored) { /* lookup failed — keep what was set so far */ }
                yield s;
            }
            default -> ItemStack.EMPTY;
        };
        return st;
    }

    /** Whether the identifier is in our {@code calrarel_sync} namespace. */
    private static boolean ours(Identifier id) {
        return id != null && "calrarel_sync".equals(id.getNamespace());
    }

    /** Bind {@code desired} as the stack's item model, but only over the item's default
     *  model or one of ours; a model set by someone else is left alone. {@code null}
     *  reverts a model of ours to the item's default, or removes the component when the
     *  item has no default model. */
    private static void model(ItemStack stack, Identifier desired) {
        Identifier cur  = stack.get(DataComponents.ITEM_MODEL);
        Identifier orig = stack.getItem().components().get(DataComponents.ITEM_MODEL);
        if (desired != null) {
            // Skips the write when the model is already in place. Only replaces the item's default
            // model or one in our namespace.
            if (!Objects.equals(cur, desired) && (Objects.equals(cur, orig) || ours(cur))) {
                stack.set(DataComponents.ITEM_MODEL, desired);
            }
        } else if (ours(cur)) {
            // Restores the item's own default model, or drops the component when the item has
            // none, so the stack matches a plain one again.
            if (orig != null) stack.set(DataComponents.ITEM_MODEL, orig);
            else stack.remove(DataComponents.ITEM_MODEL);
        }
    }

    // ===== 3D armour =====
    // Cosmetic id → style name; the style's equipment asset is calrarel_sync:arm3d_<style>.
    static final Map<String, String> ARMOR_3D = Map.ofEntries(
        Map.entry("armor_malicious", "malicious"), Map.entry("armor_primal", "primal"),
        Map.entry("armor_battlemage", "battlemage"), Map.entry("armor_reverent", "reverent"),
        Map.entry("armor_heavenly", "heavenly"), Map.entry("armor_plague", "plague"),
        Map.entry("armor_archmage", "archmage"), Map.entry("armor_reaver", "reaver"),
        Map.entry("armor_templar", "templar"), Map.entry("armor_juggernaut", "juggernaut"),
        Map.entry("armor_barbossa", "barbossa"), Map.entry("armor_sanguine", "sanguine"));
    /** Slots each 3D style covers; other slots are never swapped. */
    private static final Map<String, Set<EquipmentSlot>> SLOTS_3D = Map.ofEntries(
        Map.entry("malicious",   Set.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET)),
        Map.entry("primal",      Set.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET)),
        Map.entry("battlemage",  Set.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET)),
        Map.entry("heavenly",    Set.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET)),
        Map.entry("reverent",    Set.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST)),
        Map.entry("plague",      Set.of(EquipmentSlot.HEAD)),
        Map.entry("barbossa",    Set.of(EquipmentSlot.HEAD)),
        Map.entry("archmage",    Set.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET)),
        Map.entry("reaver",      Set.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET)),
        Map.entry("templar",     Set.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET)),
        Map.entry("juggernaut",  Set.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET)),
        Map.entry("sanguine",    Set.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET)));

    /** Whether the equippable wears one of our assets — eligible to REVERT back to the vanilla piece. */
    private static boolean oursAsset(Equippable e) {
        return e != null && e.assetId().isPresent() && "calrarel_sync".equals(e.assetId().get().identifier().getNamespace());
    }
    /**
     * Apply the armour skin to {@code s}. Only vanilla material pieces are touched, and
     * only when the stack still has the item's own equippable or one of ours.
     * <p>Order: Guardian classic skin wins, then a per-slot 3D skin, else revert our asset.
     */
    private static void armor(ItemStack s, String skin) {
        Equippable eq = s.getItem().components().get(DataComponents.EQUIPPABLE);
        // The keys of ARMOR_ICON double as the set of slots that can be skinned.
        if (eq == null || !ARMOR_ICON.containsKey(eq.slot()) || eq.assetId().isEmpty()) return; // not a renderable armor slot
        Identifier asset = eq.assetId().get().identifier();
        // Touch ONLY a plain vanilla material piece.
        if (!"minecraft".equals(asset.getNamespace()) || !ARMOR_MATERIALS.contains(asset.getPath())) return;
        Equippable dyn = s.get(DataComponents.EQUIPPABLE);
        // The stack must still carry the item's own equippable, or one of ours. A changed or
        // removed component is left untouched.
        if (!Objects.equals(dyn, eq) && !oursAsset(dyn)) return; // someone else's — never clobber

        // Classic wins over 3D. A 3D style applies only to slots listed in SLOTS_3D, so
        // "armor_plague" on a chestplate gives no target and reverts any asset of ours.
        String skin3d = skin == null ? null : ARMOR_3D.get(skin);
        ResourceKey<EquipmentAsset> target =
                "skin_armor".equals(skin)                              ? ARMOR                                   // classic Guardian cloth, all slots
                : (skin3d != null && SLOTS_3D.getOrDefault(skin3d, Set.of()).contains(eq.slot()))
                        ? ResourceKey.create(EquipmentAssets.ROOT_ID, Identifier.fromNamespaceAndPath("calrarel_sync", "arm3d_" + skin3d))
                        : null;
        if (target != null) {
            // Writes only when the asset differs, so a stack already skinned isn't rewritten every
            // pass.
            if (dyn == null || !dyn.assetId().equals(Optional.of(target))) s.set(DataComponents.EQUIPPABLE, withAsset(eq, target));
        } else if (oursAsset(dyn)) {
            // Only an equippable of ours is reverted, and it is replaced with the item's default.
            s.set(DataComponents.EQUIPPABLE, eq); // revert to the (pristine) vanilla equippable
        }
        // Any skin other than the classic one passes null here, which reverts an icon of ours to
        // the default model.
        model(s, "skin_armor".equals(skin) ? ARMOR_ICON.get(eq.slot()) : null); // inventory icon only for the classic skin
    }

    /** The vanilla equippable with its asset REPLACED (slot, sounds and the rest kept). */
    private static Equippable withAsset(Equippable e, ResourceKey<EquipmentAsset> asset) {
        // The arguments follow the record's component order, and only the asset changes.
        return new Equippable(e.slot(), e.equipSound(), Optional.of(asset), e.cameraOverlay(),
                e.allowedEntities(), e.dispensable(), e.swappable(), e.damageOnHurt(),
                e.equipOnInteract(), e.canBeSheared(), e.shearingSound());
    }

    private static boolean marked(ItemStack s) {
        CustomData cd = s.get(DataComponents.CUSTOM_DATA);
        // Checks the key only; its value is never read.
        return cd != null && cd.copyTag().contains(MARK);
    }

    /** Apply/restore the Guardian shield re-pattern. Only shields WE marked are restored,
     *  and a player's own banner (base colour or non-empty layers) is never overwritten. */
    private static void shield(ServerPlayer sp, ItemStack s, boolean want) {
        // The mark is the only sign of a re-pattern we applied. Unmarked shields are never
        // restored.
        boolean ours = marked(s);
        if (want) {
            if (ours) return;                                                       // already re-skinned
            BannerPatternLayers bp = s.get(DataComponents.BANNER_PATTERNS);
            // Any base colour or non-empty layers count as the player's own banner, so the shield
            // is skipped rather than overwritten.
            if (s.get(DataComponents.BASE_COLOR) != null || (bp != null && !bp.layers().isEmpty())) return; // player's own
            var reg = sp.level().registryAccess().lookupOrThrow(Registries.BANNER_PATTERN);
            var gradient = reg.getOrThrow(BannerPatterns.GRADIENT);
            var flow     = reg.getOrThrow(BannerPatterns.FLOW);
            var curly    = reg.getOrThrow(BannerPatterns.CURLY_BORDER);
            s.set(DataComponents.BASE_COLOR, DyeColor.CYAN);
            s.set(DataComponents.BANNER_PATTERNS, new BannerPatternLayers.Builder()
                    .add(gradient, DyeColor.BLACK)
                    .add(flow,     DyeColor.LIGHT_BLUE)
                    .add(curly,    DyeColor.BLACK)
                    .build());
            // Keeps existing custom data and adds our key to a copy.
            CompoundTag tag = s.get(DataComponents.CUSTOM_DATA) == null
                    ? new CompoundTag() : s.get(DataComponents.CUSTOM_DATA).copyTag();
            tag.putString(MARK, "shield");
            s.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        } else if (ours) {
            s.remove(DataComponents.BASE_COLOR);
            s.remove(DataComponents.BANNER_PATTERNS);                  // component absent → vanilla default
            // Safe to dereference, because a marked shield always has custom data.
            CompoundTag tag = s.get(DataComponents.CUSTOM_DATA).copyTag();
            tag.remove(MARK);
            // Dropping an emptied component lets the shield match an untouched one again.
            if (tag.isEmpty()) s.remove(DataComponents.CUSTOM_DATA);
            else s.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
    }
}
