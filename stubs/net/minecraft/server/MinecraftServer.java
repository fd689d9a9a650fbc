// Stand-in for the game's server (the game is served by no registry here), in the shapes that the
// project's patches look for.
package net.minecraft.server;

import java.util.Queue;
import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.EventBus;

public class MinecraftServer {
    private final EventBus eventBus;
    private final ServerLevel level;
    private final Queue<TickTask> tasks;

    public MinecraftServer(EventBus eventBus, ServerLevel level, Queue<TickTask> tasks) {
        this.eventBus = eventBus;
        this.level = level;
        this.tasks = tasks;
    }

    public void tickServer(BooleanSupplier hasTimeLeft) {
        eventBus.post(new TickEvent());
        runAllTasks();
        tickChildren(hasTimeLeft);
    }

    public void tickChildren(BooleanSupplier hasTimeLeft) {
        level.tick(hasTimeLeft);
    }

    public void runAllTasks() {
        while (!tasks.isEmpty() && shouldRun(tasks.peek())) {
            doRunTask(tasks.poll());
        }
    }

    /**
     * Always true in this stub, unlike the game's server, which may hold a task back until it has
     * time.
     */
    protected boolean shouldRun(TickTask task) {
        return true;
    }

    protected void doRunTask(TickTask task) {
        doRunTask((Runnable) task);
    }

    protected void doRunTask(Runnable task) {
        task.run();
    }
}
