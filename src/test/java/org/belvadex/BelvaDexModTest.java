/*
 * Drives BelvaDexMod's static hooks directly with a 0 ms budget, so every gate inside a tick
 * window is closed at once. Each test closes every window it opens, because tickDepth is static
 * and carries over into the next test.
 */
package org.belvadex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraftforge.eventbus.api.Event;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BelvaDexModTest {
    @BeforeEach
    void spendTheBudgetAtOnce() {
        // The budget is read at each outermost window start. The tick total is cleared so that a
        // test can tell whether the outermost end has written it.
        System.setProperty("org.belvadex.tickBudgetMs", "0");
        System.clearProperty("org.belvadex.tick.nanos");
    }

    @AfterEach
    void restoreTheBudget() {
        System.clearProperty("org.belvadex.tickBudgetMs");
    }

    @Test
    void listenersOfOtherEventsRunWhenTheBudgetIsSpent() {
        BelvaDexMod.onAsmServerTickStart();
        // A plain Event is not a TickEvent, so this gate lets it through whatever the budget.
        assertTrue(BelvaDexMod.shouldRunForgeTickListener(new Object(), new Event()));
        BelvaDexMod.onAsmServerTickEnd();
    }

    @Test
    void aNestedTickWindowClosesOnceAtTheOutermostEnd() {
        BelvaDexMod.onAsmServerTickStart();
        BelvaDexMod.onAsmServerTickStart();
        BelvaDexMod.onAsmServerTickEnd();
        // Depth is still 1 here, so the window is open and the 0 ms budget is already spent.
        assertFalse(BelvaDexMod.shouldRunQueuedTask(new Object()));
        assertNull(System.getProperty("org.belvadex.tick.nanos"));
        BelvaDexMod.onAsmServerTickEnd();
        assertNotNull(System.getProperty("org.belvadex.tick.nanos"));
        assertTrue(BelvaDexMod.shouldRunQueuedTask(new Object()));
    }

    @Test
    void anEndHookWithNoStartChangesNoTotal() {
        BelvaDexMod.onAsmServerTickStart();
        BelvaDexMod.onAsmEntitiesEnd();
        BelvaDexMod.onAsmServerTickEnd();
        assertEquals("0", System.getProperty("org.belvadex.tick.entities.nanos"));
    }
}
