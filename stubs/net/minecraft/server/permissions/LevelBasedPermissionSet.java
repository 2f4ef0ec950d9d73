// Stand-in for Minecraft's net.minecraft.server.permissions.LevelBasedPermissionSet (host stub, not the real class).
package net.minecraft.server.permissions;

public record LevelBasedPermissionSet(PermissionLevel level) {
    public static final LevelBasedPermissionSet ALL = new LevelBasedPermissionSet(PermissionLevel.ALL);
    public static final LevelBasedPermissionSet MODERATOR = new LevelBasedPermissionSet(PermissionLevel.MODERATORS);
    public static final LevelBasedPermissionSet GAMEMASTER = new LevelBasedPermissionSet(PermissionLevel.GAMEMASTERS);
    public static final LevelBasedPermissionSet ADMIN = new LevelBasedPermissionSet(PermissionLevel.ADMINS);
    public static final LevelBasedPermissionSet OWNER = new LevelBasedPermissionSet(PermissionLevel.OWNERS);

    public static LevelBasedPermissionSet forLevel(PermissionLevel level) {
        return switch (level) {
            case ALL -> ALL; case MODERATORS -> MODERATOR; case GAMEMASTERS -> GAMEMASTER;
            case ADMINS -> ADMIN; case OWNERS -> OWNER;
        };
    }
}
