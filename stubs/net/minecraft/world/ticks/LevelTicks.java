// Stand-in for the game's scheduled tick list (the game is served by no registry here): every
// scheduled tick in its queue is due.
package net.minecraft.world.ticks;

import java.util.Queue;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;

public class LevelTicks<T> {
    private final Queue<T> due;

    public LevelTicks(Queue<T> due) {
        this.due = due;
    }

    // Runs the due scheduled ticks, at most maxTicks of them; the rest stay due.
    public void tick(long gameTime, int maxTicks, BiConsumer<BlockPos, T> ticker) {
        for (int ran = 0; ran < maxTicks && !due.isEmpty(); ran++) {
            ticker.accept(new BlockPos(), due.poll());
        }
    }
}
