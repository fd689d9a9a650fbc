/*
 * Starts the server Main once through Launcher.main with an unspendable budget for two ticks. It
 * then snapshots every org.belvadex.* property into markers, so that later launches and cleared
 * properties cannot change what the tests read. The tests check the per-tick output lines, the
 * patch markers, and the phase timings of the last tick. The last test launches again with a 0 ms
 * first tick, to show that held-back tasks and scheduled ticks run a tick later.
 */
package org.belvadex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cpw.mods.modlauncher.Launcher;
import cpw.mods.modlauncher.api.ITransformationService;
import cpw.mods.modlauncher.api.ITransformer;
import cpw.mods.modlauncher.api.TransformerVoteResult;
import cpw.mods.modlauncher.serviceapi.ILaunchPluginService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;

// The jobs, through the start: the stand-in launcher finds the services through their service
// files and starts the stand-in server with 2 items of each kind, each taking 1 ms.
class LaunchTest {
    /**
     * The line expected when the budget is never spent: 2 of each kind ran and nothing waits.
     */
    private static final String ALL_RAN = "ran 2 listeners, 2 tasks, 2 scheduled ticks, 2 entities, 2 block entities; waiting 0 tasks, 0 scheduled ticks";
    /**
     * 60000 ms is far more than a tick takes with 2 items of 1 ms each per kind, so no gate ever
     * closes.
     */
    private static final String UNSPENDABLE = "60000";
    private static List<String> output;
    private static final Map<String, String> markers = new TreeMap<>();

    @BeforeAll
    static void startServer() throws Exception {
        // Two ticks, both with the unspendable budget.
        output = launch(UNSPENDABLE, UNSPENDABLE);
        markerNames().forEach(name -> markers.put(name, System.getProperty(name)));
    }

    private static Stream<String> markerNames() {
        return System.getProperties().stringPropertyNames().stream().filter(name -> name.startsWith("org.belvadex."));
    }

    static void clearMarkers() {
        markerNames().forEach(System::clearProperty);
    }

    // Runs one tick per budget: budgets[i] is the tick budget from tick i + 1 on.
    private static List<String> launch(String... budgets) throws Exception {
        clearMarkers();
        // The first budget must be set before Launcher.main, since the first tick's outermost
        // start reads it.
        System.setProperty("org.belvadex.tickBudgetMs", budgets[0]);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // Main prints each tick's line with printf only after that tick ends, so this override
        // sets the next tick's budget before that tick starts. For launch("0", "60000"): tick 1
        // reads 0, then its line makes ticks 1 and sets 60000 for tick 2. The closing marker lines
        // use println, so they are not counted.
        System.setOut(new PrintStream(bytes, true) {
            private int ticks;

            @Override
            public PrintStream printf(String format, Object... args) {
                super.printf(format, args);
                if (++ticks < budgets.length) {
                    System.setProperty("org.belvadex.tickBudgetMs", budgets[ticks]);
                }
                return this;
            }
        });
        try {
            // Launcher.main drops its first argument. Main gets the tick count, equal to the
            // number of budgets, then 2 items of each kind and 1 ms per item.
            String[] args = {"net.minecraft.server.Main", Integer.toString(budgets.length), "2", "1"};
            assertTimeoutPreemptively(Duration.ofSeconds(30), () -> Launcher.main(args));
        } finally {
            // Restored in finally, so a failed launch does not leave the capture stream or the
            // budget behind.
            System.setOut(console);
            System.clearProperty("org.belvadex.tickBudgetMs");
        }
        return bytes.toString().lines().toList();
    }

    private static void assertApplied(String... patches) {
        for (String patch : patches) {
            assertEquals("true", markers.get("org.belvadex.asm." + patch), patch);
        }
    }

    private static void assertTimed(String... phases) {
        for (String phase : phases) {
            // The end of each tick overwrites these totals, so after a launch they hold the last
            // tick's times.
            assertTrue(Long.parseLong(markers.get("org.belvadex.tick." + phase + ".nanos")) > 0, phase);
        }
    }

    @Test
    void launchPluginIsFoundAndClaimsTheFourServerClassesForTheBeforePhase() {
        ILaunchPluginService plugin = ServiceLoader.load(ILaunchPluginService.class).findFirst().orElseThrow();
        assertEquals("belvadex-core", plugin.name());
        for (String target : List.of("net/minecraft/server/MinecraftServer", "net/minecraft/world/ticks/LevelTicks",
                "net/minecraft/server/level/ServerLevel", "net/minecraftforge/eventbus/EventBus")) {
            assertEquals(EnumSet.of(ILaunchPluginService.Phase.BEFORE), plugin.handlesClass(Type.getObjectType(target), false), target);
        }
        assertTrue(plugin.handlesClass(Type.getObjectType("net/minecraft/server/Main"), false).isEmpty());
        // A null type, even with isEmpty true, is claimed for no phase.
        assertTrue(plugin.handlesClass(null, true).isEmpty());
        assertApplied("pluginLoaded", "pluginActive");
    }

    @Test
    void minecraftServerRunsItsTickTasksAndQueuedTasksThroughTheHooks() {
        assertEquals("tick 1: " + ALL_RAN, output.get(0));
        assertApplied("serverTick", "serverTasks", "queuedTaskRun");
        assertTimed("serverTasks", "queuedTask");
        assertTrue(Long.parseLong(markers.get("org.belvadex.tick.nanos")) > 0);
    }

    @Test
    void levelTicksRunsTheScheduledTicksUnderTheBudgetHook() {
        assertEquals("tick 2: " + ALL_RAN, output.get(1));
        assertApplied("levelTicks");
        assertEquals("universal-budget-int", markers.get("org.belvadex.asm.levelTicks.reason"));
        assertTimed("scheduledTicks");
    }

    @Test
    void serverLevelRunsEachEntityAndBlockEntityTickerThroughItsGate() {
        assertTrue(output.subList(0, 2).stream().allMatch(line -> line.contains("2 entities, 2 block entities")));
        assertApplied("serverLevel", "blockEntities", "entities");
        assertTimed("entities", "blockEntities", "singleBlockEntityTick");
    }

    @Test
    void eventBusRunsEachListenerThroughItsGate() {
        assertTrue(output.subList(0, 2).stream().allMatch(line -> line.contains("ran 2 listeners")));
        assertApplied("forgeTick", "forgeTickListener");
        assertTimed("forgeTickListener");
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    void transformationServiceTransformersAddTheTickHooks() throws Exception {
        ITransformationService service = ServiceLoader.load(ITransformationService.class).findFirst().orElseThrow();
        assertEquals("belvadex-core", service.name());
        // One transformer per class, each expected to add these hook calls.
        Map<String, List<String>> hooks = Map.of(
                "net.minecraft.server.MinecraftServer", List.of("onAsmServerTickStart", "onAsmServerTickEnd"),
                "net.minecraft.server.level.ServerLevel", List.of("onAsmServerLevelTickStart", "onAsmServerLevelTickEnd"),
                "net.minecraft.world.ticks.LevelTicks", List.of("computeScheduledTickBudget"));
        List<ITransformer> transformers = service.transformers();
        assertEquals(hooks.size(), transformers.size());
        for (ITransformer transformer : transformers) {
            String target = ((ITransformer.Target) transformer.targets().iterator().next()).className();
            ClassNode node = BelvaDexLaunchPluginTest.read(target);
            // The vote is YES even with no voting context.
            assertEquals(TransformerVoteResult.YES, transformer.castVote(null));
            List<String> calls = BelvaDexLaunchPluginTest.trail((ClassNode) transformer.transform(node, null));
            assertTrue(calls.containsAll(hooks.get(target)), target);
        }
        assertApplied("pluginLoaded", "patched");
        // The serverLevelTick total comes from the launch in startServer, where these transformers
        // ran.
        assertTimed("serverLevelTick");
    }

    @Test
    void spentBudgetHoldsWorkBackUntilALaterTick() throws Exception {
        // The first budget of 0 closes every gate in tick 1, and the scheduled-tick cap becomes 0.
        List<String> lines = launch("0", UNSPENDABLE);
        assertEquals("tick 1: ran 0 listeners, 0 tasks, 0 scheduled ticks, 0 entities, 0 block entities; waiting 2 tasks, 2 scheduled ticks", lines.get(0));
        // Tick 2 adds 2 more tasks and 2 more scheduled ticks to the 2 still waiting, so 4 of each
        // run. Listeners, entities and block entities are not queued, so only 2 of each run.
        assertEquals("tick 2: ran 2 listeners, 4 tasks, 4 scheduled ticks, 2 entities, 2 block entities; waiting 0 tasks, 0 scheduled ticks", lines.get(1));
    }
}
