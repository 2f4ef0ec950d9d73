// Stand-in for Minecraft's net.minecraft.world.DifficultyInstance (host stub, not the real class).
package net.minecraft.world;

public class DifficultyInstance {
    private final Difficulty difficulty;

    public DifficultyInstance(Difficulty difficulty) { this.difficulty = difficulty; }
    public Difficulty getDifficulty() { return difficulty; }
}
