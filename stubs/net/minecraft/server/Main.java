// Stand-in for the game's dedicated server start (the game is served by no registry here):
// main [ticks] [items of each kind] [milliseconds each item takes] runs one server with one level
// for that many ticks and prints, after each tick, what ran and what still waits.
package net.minecraft.server;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.ticks.LevelTicks;
import net.minecraftforge.eventbus.EventBus;

public final class Main {
    private static final int LISTENERS = 0;
    private static final int TASKS = 1;
    private static final int SCHEDULED = 2;
    private static final int ENTITIES = 3;
    private static final int BLOCK_ENTITIES = 4;
    private static final int[] ran = new int[5];
    private static long millis;

    public static void main(String[] args) {
        int ticks = args.length > 0 ? Integer.parseInt(args[0]) : 5;
        int items = args.length > 1 ? Integer.parseInt(args[1]) : 3;
        millis = args.length > 2 ? Long.parseLong(args[2]) : 5;
        Queue<TickTask> tasks = new ArrayDeque<>();
        Queue<Runnable> scheduled = new ArrayDeque<>();
        List<Entity> entities = new ArrayList<>();
        List<BlockEntityTicker<BlockEntity>> tickers = new ArrayList<>();
        EventBus eventBus = new EventBus();
        for (int i = 0; i < items; i++) {
            eventBus.register(event -> work(LISTENERS));
            entities.add(new Entity() {
                @Override
                public void tick() {
                    work(ENTITIES);
                }
            });
            tickers.add((level, pos, state, blockEntity) -> work(BLOCK_ENTITIES));
        }
        MinecraftServer server = new MinecraftServer(eventBus, new ServerLevel(new LevelTicks<>(scheduled), entities, tickers), tasks);
        // The stub runs a fixed count of ticks back to back on the calling thread, with no pause
        // between them. The game's server instead runs its own paced loop on a server thread until
        // it is stopped.
        for (int tick = 1; tick <= ticks; tick++) {
            for (int i = 0; i < items; i++) {
                tasks.add(new TickTask(() -> work(TASKS)));
                scheduled.add(() -> work(SCHEDULED));
            }
            Arrays.fill(ran, 0);
            server.tickServer(() -> true);
            System.out.printf("tick %d: ran %d listeners, %d tasks, %d scheduled ticks, %d entities, %d block entities; waiting %d tasks, %d scheduled ticks%n",
                    tick, ran[LISTENERS], ran[TASKS], ran[SCHEDULED], ran[ENTITIES], ran[BLOCK_ENTITIES], tasks.size(), scheduled.size());
        }
        System.getProperties().stringPropertyNames().stream()
                .filter(name -> name.startsWith("org.belvadex."))
                .sorted()
                .forEach(name -> System.out.println(name + "=" + System.getProperty(name)));
    }

    private static void work(int kind) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ran[kind]++;
    }
}
