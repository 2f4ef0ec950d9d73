// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.GoalSelector (host stub, not the real class).
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Goals by priority; each tick running goals that can't continue stop, idle ones that can use start, running ones tick. */
public class GoalSelector {
    public static final class WrappedGoal {
        final int priority;
        final Goal goal;
        boolean running;
        WrappedGoal(int priority, Goal goal) { this.priority = priority; this.goal = goal; }
        public int getPriority() { return priority; }
    }

    private final List<WrappedGoal> goals = new ArrayList<>();

    public void addGoal(int priority, Goal goal) {
        goals.add(new WrappedGoal(priority, goal));
        goals.sort(Comparator.comparingInt(WrappedGoal::getPriority));
    }

    public void tick() {
        // All usable goals run together here; the real selector lets higher-priority goals
        // displace ones sharing their control flags.
        for (WrappedGoal w : goals) {
            if (w.running && !w.goal.canContinueToUse()) { w.running = false; w.goal.stop(); }
            else if (!w.running && w.goal.canUse()) { w.running = true; w.goal.start(); }
        }
        for (WrappedGoal w : goals) if (w.running) w.goal.tick();
    }
}
