// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeInstance (host stub, not the real class).
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

/**
 * An attribute's base value plus modifiers keyed by id. getValue() = (base + sum ADD_VALUE)
 * x (1 + sum ADD_MULTIPLIED_BASE) x product of (1 + each ADD_MULTIPLIED_TOTAL), clamped to the range.
 */
public class AttributeInstance {
    private final Holder<Attribute> attribute;
    private double baseValue;
    private final Map<Identifier, AttributeModifier> modifiers = new LinkedHashMap<>();

    public AttributeInstance(Holder<Attribute> attribute) {
        this.attribute = attribute;
        this.baseValue = attribute.value().defaultValue();
    }

    public Holder<Attribute> getAttribute() { return attribute; }
    /**
     * Unlike Minecraft's AttributeInstance, this marks nothing dirty and notifies no listener, so
     * a change here is never flagged for syncing.
     */
    public void setBaseValue(double v) { this.baseValue = v; }

    public boolean hasModifier(Identifier id) { return modifiers.containsKey(id); }
    public void addTransientModifier(AttributeModifier m) {
        if (modifiers.putIfAbsent(m.id(), m) != null) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
    }
    public void addOrUpdateTransientModifier(AttributeModifier m) { modifiers.put(m.id(), m); }
    public boolean removeModifier(Identifier id) { return modifiers.remove(id) != null; }

    /**
     * Recomputed on every call; Minecraft's version caches the value until the base or a modifier
     * changes.
     */
    public double getValue() {
        double v = baseValue;
        for (AttributeModifier m : modifiers.values())
            if (m.operation() == AttributeModifier.Operation.ADD_VALUE) v += m.amount();
        double base = v;
        for (AttributeModifier m : modifiers.values())
            if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) v += base * m.amount();
        for (AttributeModifier m : modifiers.values())
            if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) v *= 1 + m.amount();
        return attribute.value().sanitizeValue(v);
    }
}
