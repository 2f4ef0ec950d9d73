// Stand-in for Minecraft's net.minecraft.client.Options (host stub, not the real class).
package net.minecraft.client;

/**
 * Options are never loaded from or saved to disk.
 */
public class Options {
    public final KeyMapping keyUp = new KeyMapping("key.forward", 87, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyLeft = new KeyMapping("key.left", 65, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyDown = new KeyMapping("key.back", 83, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyRight = new KeyMapping("key.right", 68, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyShift = new KeyMapping("key.sneak", 340, KeyMapping.Category.MOVEMENT);
    /**
     * The default -1 is used instead of the real right-mouse binding.
     */
    public final KeyMapping keyUse = new KeyMapping("key.use", -1, KeyMapping.Category.GAMEPLAY);
    public final KeyMapping keyPlayerList = new KeyMapping("key.playerlist", 258, KeyMapping.Category.MISC);

    private final OptionInstance<Integer> guiScale = new OptionInstance<>(0);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public OptionInstance<Integer> guiScale() { return guiScale; }
    public CameraType getCameraType() { return cameraType; }
    public void setCameraType(CameraType type) { cameraType = type; }
}
