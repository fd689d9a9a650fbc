package org.belvadex;

import net.minecraftforge.event.TickEvent;

/**
 * Runtime hooks that the patched server calls. They time the server tick and its phases, and once
 * a tick has spent its budget (org.belvadex.tickBudgetMs, default 50) they hold back the work that
 * the gates guard and cap the scheduled ticks, so that it runs in a later tick.
 *
 * The hooks run on the server thread: plain static fields, no locking.
 */
public final class BelvaDexMod {
    private static final String[] PHASES = {"serverTasks", "queuedTask", "forgeTickListener", "scheduledTicks",
            "blockEntities", "singleBlockEntityTick", "entities", "serverLevelTick"};
    private static final int SERVER_TASKS = 0;
    private static final int QUEUED_TASK = 1;
    private static final int FORGE_TICK_LISTENER = 2;
    private static final int SCHEDULED_TICKS = 3;
    private static final int BLOCK_ENTITIES = 4;
    private static final int SINGLE_BLOCK_ENTITY_TICK = 5;
    private static final int ENTITIES = 6;
    private static final int SERVER_LEVEL_TICK = 7;
    private static final long[] phaseStart = new long[PHASES.length];
    private static final boolean[] phaseOpen = new boolean[PHASES.length];
    private static final long[] phaseNanos = new long[PHASES.length];
    // A tick method that calls another opens the window twice: it stays open until the outermost end.
    private static int tickDepth;
    private static long tickStart;
    private static long budgetNanos;

    public static void onAsmServerTickStart() {
        if (tickDepth++ == 0) {
            tickStart = System.nanoTime();
            budgetNanos = Long.getLong("org.belvadex.tickBudgetMs", 50) * 1_000_000L;
        }
    }

    public static void onAsmServerTickEnd() {
        if (tickDepth == 0 || --tickDepth > 0) {
            return;
        }
        System.setProperty("org.belvadex.tick.nanos", Long.toString(System.nanoTime() - tickStart));
        for (int phase = 0; phase < PHASES.length; phase++) {
            System.setProperty("org.belvadex.tick." + PHASES[phase] + ".nanos", Long.toString(phaseNanos[phase]));
            phaseNanos[phase] = 0;
        }
    }

    public static void onAsmServerTasksStart() {
        start(SERVER_TASKS);
    }

    public static void onAsmServerTasksEnd() {
        end(SERVER_TASKS);
    }

    public static boolean shouldRunQueuedTask(Object task) {
        return withinBudget();
    }

    public static void onAsmQueuedTaskStart(Object task) {
        start(QUEUED_TASK);
    }

    public static void onAsmQueuedTaskEnd() {
        end(QUEUED_TASK);
    }

    public static boolean shouldRunForgeTickListener(Object listener, Object event) {
        return !(event instanceof TickEvent) || withinBudget();
    }

    public static void onAsmForgeTickListenerStart(Object listener, Object event) {
        start(FORGE_TICK_LISTENER);
    }

    public static void onAsmForgeTickListenerEnd() {
        end(FORGE_TICK_LISTENER);
    }

    public static void onAsmScheduledTicksStart() {
        start(SCHEDULED_TICKS);
    }

    public static void onAsmScheduledTicksEnd() {
        end(SCHEDULED_TICKS);
    }

    public static int computeScheduledTickBudget(int maxTicks) {
        return withinBudget() ? maxTicks : 0;
    }

    public static void onAsmBlockEntitiesStart() {
        start(BLOCK_ENTITIES);
    }

    public static void onAsmBlockEntitiesEnd() {
        end(BLOCK_ENTITIES);
    }

    public static boolean shouldRunBlockEntityTicker(Object ticker) {
        return withinBudget();
    }

    public static void onAsmSingleBlockEntityTickStart(Object ticker) {
        start(SINGLE_BLOCK_ENTITY_TICK);
    }

    public static void onAsmSingleBlockEntityTickEnd() {
        end(SINGLE_BLOCK_ENTITY_TICK);
    }

    public static void onAsmEntitiesStart() {
        start(ENTITIES);
    }

    public static void onAsmEntitiesEnd() {
        end(ENTITIES);
    }

    public static boolean shouldRunEntityTick(Object entity) {
        return withinBudget();
    }

    public static void onAsmServerLevelTickStart() {
        start(SERVER_LEVEL_TICK);
    }

    public static void onAsmServerLevelTickEnd() {
        end(SERVER_LEVEL_TICK);
    }

    // Outside the tick window nothing is held back; inside it the budget is spent once the time
    // since the window opened reaches it, so a budget of 0 is spent at once.
    private static boolean withinBudget() {
        return tickDepth == 0 || System.nanoTime() - tickStart < budgetNanos;
    }

    private static void start(int phase) {
        phaseStart[phase] = System.nanoTime();
        phaseOpen[phase] = true;
    }

    // An end with no start is ignored: the entity gate's early return runs the end hook alone.
    private static void end(int phase) {
        if (phaseOpen[phase]) {
            phaseNanos[phase] += System.nanoTime() - phaseStart[phase];
            phaseOpen[phase] = false;
        }
    }
}
