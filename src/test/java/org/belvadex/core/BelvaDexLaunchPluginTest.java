/*
 * Feeds class nodes to BelvaDexLaunchPlugin. Each node is either read from the class path or built
 * with twoCalls. The tests compare trails, which are the constants and call names in order, before
 * and after processing, and they check the returned flags and the org.belvadex.asm.* system
 * properties that the plugin leaves. A result of 256 | COMPUTE_FRAMES means the node was changed.
 * A result of 0 means it was left alone, and the reason property then says why.
 */
package org.belvadex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import cpw.mods.modlauncher.serviceapi.ILaunchPluginService;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

class BelvaDexLaunchPluginTest {
    /**
     * JUnit makes a new test instance per method by default, so each test gets its own plugin.
     */
    private final BelvaDexLaunchPlugin plugin = new BelvaDexLaunchPlugin();

    @BeforeEach
    void clearMarkers() {
        // The markers are global system properties, and other tests and LaunchTest's launches
        // leave them behind. Clearing them keeps checks such as the assertNull on serverTick from
        // seeing a stale value.
        LaunchTest.clearMarkers();
    }

    static ClassNode read(String className) throws IOException {
        ClassNode node = new ClassNode();
        // For example, net.minecraft.server.MinecraftServer is read from
        // /net/minecraft/server/MinecraftServer.class, and flags 0 keeps the code, debug data and
        // frames.
        try (InputStream in = BelvaDexLaunchPluginTest.class.getResourceAsStream("/" + className.replace('.', '/') + ".class")) {
            new ClassReader(in).accept(node, 0);
        }
        return node;
    }

    // The string constants and the names of the methods called, in the order they stand.
    static List<String> trail(ClassNode node) {
        List<String> trail = new ArrayList<>();
        // Labels, loads and stack instructions are skipped. Two equal trails therefore mean that
        // no constant or call was added, dropped or moved, even though the rest may differ.
        for (MethodNode method : node.methods) {
            for (AbstractInsnNode insn : method.instructions) {
                if (insn instanceof LdcInsnNode ldc) {
                    trail.add(String.valueOf(ldc.cst));
                } else if (insn instanceof MethodInsnNode call) {
                    trail.add(call.name);
                }
            }
        }
        return trail;
    }

    // One method that makes the given call twice, with marked code before, between and after.
    private static ClassNode twoCalls(String methodName, MethodInsnNode call, int arguments) {
        ClassNode node = new ClassNode();
        // Each mark is loaded and popped, so the stack is empty around every call. arguments
        // pushes one null per stack slot that the call takes: 2 for EventBus.invoke, and 5 for the
        // interface call, counting its receiver and four parameters.
        MethodNode method = new MethodNode(Opcodes.ACC_PUBLIC, methodName, "()V", null, null);
        for (String mark : List.of("before", "between", "after")) {
            method.instructions.add(new LdcInsnNode(mark));
            method.instructions.add(new InsnNode(Opcodes.POP));
            if (!mark.equals("after")) {
                for (int i = 0; i < arguments; i++) {
                    method.instructions.add(new InsnNode(Opcodes.ACONST_NULL));
                }
                // A fresh node per call, because an ASM instruction can belong to only one
                // instruction list at a time.
                method.instructions.add(new MethodInsnNode(call.getOpcode(), call.owner, call.name, call.desc, call.itf));
            }
        }
        method.instructions.add(new InsnNode(Opcodes.RETURN));
        node.methods.add(method);
        return node;
    }

    // The trail of twoCalls once each call is wrapped in the given calls.
    private static List<String> wrappedTwice(String... wrapped) {
        // For example, wrappedTwice("a", "b") gives [before, a, b, between, a, b, after].
        List<String> trail = new ArrayList<>(List.of("before"));
        trail.addAll(List.of(wrapped));
        trail.add("between");
        trail.addAll(List.of(wrapped));
        trail.add("after");
        return trail;
    }

    private int process(ClassNode node, String className) {
        // The dotted name becomes an internal name, so net.minecraft.world.ticks.LevelTicks
        // becomes net/minecraft/world/ticks/LevelTicks. The call runs in another thread and fails
        // the test if it has not returned within 10 seconds.
        Type type = Type.getObjectType(className.replace('.', '/'));
        return assertTimeoutPreemptively(Duration.ofSeconds(10),
                () -> plugin.processClassWithFlags(ILaunchPluginService.Phase.BEFORE, node, type, "test"));
    }

    @Test
    void otherPhasesAndMissingNodesOrTypesAreLeftAlone() throws IOException {
        ClassNode node = read("net.minecraft.server.MinecraftServer");
        Type type = Type.getObjectType(node.name);
        // The AFTER phase, a null node and a null type each give 0. The trail comparison then
        // shows that the node came through unchanged.
        assertEquals(0, plugin.processClassWithFlags(ILaunchPluginService.Phase.AFTER, node, type, "test"));
        assertEquals(0, plugin.processClassWithFlags(ILaunchPluginService.Phase.BEFORE, null, type, "test"));
        assertEquals(0, plugin.processClassWithFlags(ILaunchPluginService.Phase.BEFORE, node, null, "test"));
        assertEquals(trail(read("net.minecraft.server.MinecraftServer")), trail(node));
        assertNull(System.getProperty("org.belvadex.asm.serverTick"));
    }

    @Test
    void aPatchedClassIsNotRewrittenAgain() throws IOException {
        ClassNode node = read("net.minecraft.server.MinecraftServer");
        // The first pass patches the class and returns the write-back flag 256 with
        // COMPUTE_FRAMES. The second pass must return 0 and leave the trail as the first pass made
        // it.
        assertEquals(256 | ClassWriter.COMPUTE_FRAMES, process(node, "net.minecraft.server.MinecraftServer"));
        List<String> patched = trail(node);
        assertEquals(0, process(node, "net.minecraft.server.MinecraftServer"));
        assertEquals(patched, trail(node));
        for (String patch : List.of("serverTick", "serverTasks", "queuedTaskRun")) {
            // The second pass keeps the marker true but records already-patched as the reason.
            assertEquals("true", System.getProperty("org.belvadex.asm." + patch), patch);
            assertEquals("already-patched", System.getProperty("org.belvadex.asm." + patch + ".reason"), patch);
        }
    }

    @Test
    void aClassWithNoCandidateSaysSo() {
        // An empty node has no methods, so no candidate is found. Both the patch marker and the
        // active marker are false.
        assertEquals(0, process(new ClassNode(), "net.minecraft.world.ticks.LevelTicks"));
        assertEquals("false", System.getProperty("org.belvadex.asm.levelTicks"));
        assertEquals("false", System.getProperty("org.belvadex.asm.levelTicks.active"));
        assertEquals("no-universal-candidate", System.getProperty("org.belvadex.asm.levelTicks.reason"));
    }

    @Test
    void aPatchThatThrowsReportsTheException() {
        ClassNode node = new ClassNode();
        // A tick method whose descriptor is left null, padded with 20 NOPs. The plugin catches the
        // exception, reports its class name after exception- and returns 0.
        MethodNode method = new MethodNode(Opcodes.ACC_PUBLIC, "tick", null, null, null);
        for (int i = 0; i < 20; i++) {
            method.instructions.add(new InsnNode(Opcodes.NOP));
        }
        node.methods.add(method);
        assertEquals(0, process(node, "net.minecraft.world.ticks.LevelTicks"));
        assertEquals("false", System.getProperty("org.belvadex.asm.levelTicks"));
        assertEquals("false", System.getProperty("org.belvadex.asm.levelTicks.active"));
        assertEquals("exception-java.lang.NullPointerException", System.getProperty("org.belvadex.asm.levelTicks.reason"));
    }

    @Test
    void eachListenerInvokeIsWrappedOnceAndTheRestKept() {
        ClassNode node = twoCalls("post", new MethodInsnNode(Opcodes.INVOKESTATIC, "net/minecraftforge/eventbus/EventBus", "invoke",
                "(Lnet/minecraftforge/eventbus/api/IEventListener;Lnet/minecraftforge/eventbus/api/Event;)V", false), 2);
        assertEquals(256 | ClassWriter.COMPUTE_FRAMES, process(node, "net.minecraftforge.eventbus.EventBus"));
        // Each invoke becomes gate, start, invoke, end. The marks keep their places, so nothing
        // around the calls is moved.
        assertEquals(wrappedTwice("shouldRunForgeTickListener", "onAsmForgeTickListenerStart", "invoke", "onAsmForgeTickListenerEnd"), trail(node));
        assertEquals(0, process(node, "net.minecraftforge.eventbus.EventBus"));
        assertEquals("already-patched", System.getProperty("org.belvadex.asm.forgeTick.reason"));
    }

    @Test
    void eachBlockEntityTickerCallIsWrappedOnceAndTheRestKept() {
        ClassNode node = twoCalls("tickBlockEntities", new MethodInsnNode(Opcodes.INVOKEINTERFACE, "net/minecraft/world/level/block/entity/BlockEntityTicker", "tick",
                "(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/block/entity/BlockEntity;)V", true), 5);
        assertEquals(256 | ClassWriter.COMPUTE_FRAMES, process(node, "net.minecraft.server.level.ServerLevel"));
        List<String> expected = wrappedTwice("shouldRunBlockEntityTicker", "onAsmSingleBlockEntityTickStart", "tick", "onAsmSingleBlockEntityTickEnd");
        // Beyond the per-ticker wrapping, the whole method is bracketed: the block-entity start
        // comes first in the trail and its end comes last.
        expected.add(0, "onAsmBlockEntitiesStart");
        expected.add("onAsmBlockEntitiesEnd");
        assertEquals(expected, trail(node));
        assertEquals(0, process(node, "net.minecraft.server.level.ServerLevel"));
        assertEquals("already-patched", System.getProperty("org.belvadex.asm.serverLevel.reason"));
    }
}
