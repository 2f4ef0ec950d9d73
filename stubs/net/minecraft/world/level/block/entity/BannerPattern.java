// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BannerPattern (host stub, not the real class).
package net.minecraft.world.level.block.entity;

import net.minecraft.resources.Identifier;

public record BannerPattern(Identifier assetId, String translationKey) {
}
