/*
 * Rewrites four classes as they load, the game server, level ticks, server level and event bus, so
 * that chosen methods call static hooks on the mod's hook class around server ticks, task runs,
 * scheduled ticks, block-entity and entity ticking, and event listener calls. handlesClass claims
 * only those four class names for the BEFORE phase. processClassWithFlags sends each one to its
 * patch method, which edits the ASM tree in place and returns PATCH_NONE, PATCH_APPLIED or
 * PATCH_ALREADY_PRESENT. Each result is published as system properties under org.belvadex.asm.
 * Every patch method first looks for hook calls already in the bytecode, so a class that already
 * has them is reported as already-patched instead of being wrapped again.
 */
package org.belvadex.core;

import cpw.mods.modlauncher.serviceapi.ILaunchPluginService;

import java.util.EnumSet;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Implements ModLauncher's ILaunchPluginService with no instance fields; all editing is done by
 * static helpers, and the only shared state is the JVM-wide system properties they set.
 */
public final class BelvaDexLaunchPlugin implements ILaunchPluginService {
    /**
     * Internal name of the class that every injected INVOKESTATIC targets; the hook names and
     * descriptors used below must exist there, or the patched code fails when it links.
     */
    private static final String MOD_HOOK_OWNER = "org/belvadex/BelvaDexMod";
    private static final String VOID_DESC = "()V";
    /**
     * Any method with this descriptor counts as the server tick method, whatever its name, in both
     * the tick patch and the runAllTasks patch.
     */
    private static final String TICK_METHOD_DESC = "(Ljava/util/function/BooleanSupplier;)V";
    /**
     * Descriptor of the tick call that is wrapped in tickBlockEntities; with its receiver this
     * leaves five values on the stack, which is why five locals are allocated for each call site.
     */
    private static final String BLOCK_ENTITY_TICKER_DESC = "(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/block/entity/BlockEntity;)V";
    /**
     * The gate and hook descriptors take Object parameters, so game objects are passed to them
     * without a cast; any reference type satisfies an Object parameter for the verifier.
     */
    private static final String BLOCK_ENTITY_GATE_DESC = "(Ljava/lang/Object;)Z";
    private static final String BLOCK_ENTITY_SINGLE_HOOK_DESC = "(Ljava/lang/Object;)V";
    private static final String ENTITY_GATE_DESC = "(Ljava/lang/Object;)Z";
    private static final String QUEUED_TASK_GATE_DESC = "(Ljava/lang/Object;)Z";
    private static final String QUEUED_TASK_HOOK_DESC = "(Ljava/lang/Object;)V";
    private static final String FORGE_EVENT_DESC = "(Lnet/minecraftforge/eventbus/api/IEventListener;Lnet/minecraftforge/eventbus/api/Event;)V";
    private static final String EVENT_ARG_DESC = "(Ljava/lang/Object;Ljava/lang/Object;)V";
    private static final String FORGE_LISTENER_GATE_DESC = "(Ljava/lang/Object;Ljava/lang/Object;)Z";
    /**
     * Reason recorded when the combined server-task state is applied, kept in one constant because
     * processClassWithFlags passes it as the serverTasks applied reason.
     */
    private static final String SERVER_TASKS_HOOK_REASON = "server-runAllTasks";
    /**
     * Result codes of every patch method; only PATCH_APPLIED makes processClassWithFlags ask for
     * the class to be written back, while PATCH_ALREADY_PRESENT still reports the feature as
     * active.
     */
    private static final int PATCH_NONE = 0;
    private static final int PATCH_APPLIED = 1;
    private static final int PATCH_ALREADY_PRESENT = 2;

    // Marks that the launch plugin class was loaded by the launcher.
    static {
        System.setProperty("org.belvadex.asm.pluginLoaded", "true");
    }

    public String name() {
        return "belvadex-core";
    }

    /**
     * Compares the dotted class name and asks for the BEFORE phase only for the four target
     * classes; a null type or any other class gets an empty set, and isEmpty is not consulted.
     */
    public EnumSet<ILaunchPluginService.Phase> handlesClass(Type classType, boolean isEmpty) {
        if (classType == null) {
            return EnumSet.noneOf(ILaunchPluginService.Phase.class);
        }
        String name = classType.getClassName();
        if ("net.minecraft.server.MinecraftServer".equals(name)) {
            return EnumSet.of(ILaunchPluginService.Phase.BEFORE);
        }
        if ("net.minecraft.world.ticks.LevelTicks".equals(name)) {
            return EnumSet.of(ILaunchPluginService.Phase.BEFORE);
        }
        if ("net.minecraft.server.level.ServerLevel".equals(name)) {
            return EnumSet.of(ILaunchPluginService.Phase.BEFORE);
        }
        if ("net.minecraftforge.eventbus.EventBus".equals(name)) {
            return EnumSet.of(ILaunchPluginService.Phase.BEFORE);
        }
        return EnumSet.noneOf(ILaunchPluginService.Phase.class);
    }

    /**
     * Adapts the boolean form of the API: any nonzero flag value from processClassWithFlags means
     * the class was changed.
     */
    public boolean processClass(ILaunchPluginService.Phase phase, ClassNode classNode, Type classType, String reason) {
        return processClassWithFlags(phase, classNode, classType, reason) != 0;
    }

    /**
     * Acts only in the BEFORE phase and only with a node and type present; the reason argument is
     * not used. The class name picks exactly one branch, which patches the node and then records
     * the outcome as properties.
     */
    public int processClassWithFlags(ILaunchPluginService.Phase phase, ClassNode classNode, Type classType, String reason) {
        if (phase != ILaunchPluginService.Phase.BEFORE || classNode == null || classType == null) {
            return 0;
        }
        String name = classType.getClassName();
        boolean changed = false;
        if ("net.minecraft.world.ticks.LevelTicks".equals(name)) {
            // The seen markers are set before the try block, so they stay set even when the patch
            // that follows throws.
            System.setProperty("org.belvadex.asm.levelTicks.seen", "true");
        }
        if ("net.minecraft.server.level.ServerLevel".equals(name)) {
            System.setProperty("org.belvadex.asm.serverLevel.seen", "true");
        }
        try {
            if ("net.minecraft.server.MinecraftServer".equals(name)) {
                int patchState = patchMinecraftServerTick(classNode);
                applyPatchState("org.belvadex.asm.serverTick", "org.belvadex.asm.serverTick.reason", patchState, "sig-booleanSupplier", "no-sig-booleanSupplier");
                // The runAllTasks timing hooks and the queued-task hooks are patched independently
                // and then merged; for example timing PATCH_NONE with queued PATCH_APPLIED
                // combines to PATCH_APPLIED, so serverTasks reads true.
                int tasksTimingPatchState = patchMinecraftServerRunAllTasksSites(classNode);
                int queuedTaskPatchState = patchMinecraftServerQueuedTaskHooks(classNode);
                int tasksPatchState = combinePatchStates(tasksTimingPatchState, queuedTaskPatchState);
                applyPatchState("org.belvadex.asm.serverTasks", "org.belvadex.asm.serverTasks.reason", tasksPatchState, SERVER_TASKS_HOOK_REASON, "no-runAllTasks-site");
                // queuedTaskRun is recorded from the queued-task state alone, so it can read false
                // while serverTasks reads true because of the timing hooks.
                applyPatchState("org.belvadex.asm.queuedTaskRun", "org.belvadex.asm.queuedTaskRun.reason", queuedTaskPatchState, "queued-task-run", "no-queued-task-run");
                if (patchState != PATCH_NONE || tasksPatchState != PATCH_NONE) {
                    System.setProperty("org.belvadex.asm.pluginActive", "true");
                }
                // A rewrite is requested if any one of the three patches changed the node;
                // already-present states alone leave changed false.
                changed = patchState == PATCH_APPLIED || tasksTimingPatchState == PATCH_APPLIED || queuedTaskPatchState == PATCH_APPLIED;
            } else if ("net.minecraft.world.ticks.LevelTicks".equals(name)) {
                int patchState = patchLevelTicksBudgetArgUniversal(classNode);
                applyPatchState("org.belvadex.asm.levelTicks", "org.belvadex.asm.levelTicks.reason", patchState, "universal-budget-int", "no-universal-candidate");
                if (patchState != PATCH_NONE) {
                    System.setProperty("org.belvadex.asm.pluginActive", "true");
                }
                changed = patchState == PATCH_APPLIED;
            } else if ("net.minecraft.server.level.ServerLevel".equals(name)) {
                int patchState = patchServerLevelPhaseHooks(classNode);
                applyPatchState("org.belvadex.asm.serverLevel", "org.belvadex.asm.serverLevel.reason", patchState, "phase-hooks", "no-phase-candidate");
                // The block-entity and entity flags both follow the one combined state of the
                // ServerLevel patch, not the result for each separate method.
                if (patchState == PATCH_APPLIED || patchState == PATCH_ALREADY_PRESENT) {
                    System.setProperty("org.belvadex.asm.blockEntities", "true");
                    System.setProperty("org.belvadex.asm.blockEntities.reason", patchState == PATCH_ALREADY_PRESENT ? "already-patched" : "serverLevel-phase-hooks");
                    System.setProperty("org.belvadex.asm.entities", "true");
                    System.setProperty("org.belvadex.asm.entities.reason", patchState == PATCH_ALREADY_PRESENT ? "already-patched" : "serverLevel-phase-hooks");
                }
                if (patchState != PATCH_NONE) {
                    System.setProperty("org.belvadex.asm.pluginActive", "true");
                }
                changed = patchState == PATCH_APPLIED;
            } else if ("net.minecraftforge.eventbus.EventBus".equals(name)) {
                int patchState = patchForgeTickListenerInvoke(classNode);
                applyPatchState("org.belvadex.asm.forgeTick", "org.belvadex.asm.forgeTick.reason", patchState, "forge-event-invoke", "no-forge-event-invoke");
                // The same event-bus state is written under two property families, so forgeTick
                // and forgeTickListener always carry identical values.
                applyPatchState("org.belvadex.asm.forgeTickListener", "org.belvadex.asm.forgeTickListener.reason", patchState, "forge-event-invoke", "no-forge-event-invoke");
                if (patchState != PATCH_NONE) {
                    System.setProperty("org.belvadex.asm.pluginActive", "true");
                }
                changed = patchState == PATCH_APPLIED;
            }
        } catch (Throwable t) {
            if ("net.minecraft.server.MinecraftServer".equals(name)) {
                applyPatchFailure("org.belvadex.asm.serverTick", "org.belvadex.asm.serverTick.reason", t);
                applyPatchFailure("org.belvadex.asm.queuedTaskRun", "org.belvadex.asm.queuedTaskRun.reason", t);
            } else if ("net.minecraft.world.ticks.LevelTicks".equals(name)) {
                applyPatchFailure("org.belvadex.asm.levelTicks", "org.belvadex.asm.levelTicks.reason", t);
            } else if ("net.minecraft.server.level.ServerLevel".equals(name)) {
                applyPatchFailure("org.belvadex.asm.serverLevel", "org.belvadex.asm.serverLevel.reason", t);
            } else if ("net.minecraftforge.eventbus.EventBus".equals(name)) {
                applyPatchFailure("org.belvadex.asm.forgeTick", "org.belvadex.asm.forgeTick.reason", t);
                applyPatchFailure("org.belvadex.asm.forgeTickListener", "org.belvadex.asm.forgeTickListener.reason", t);
            }
        }
        // 256 is the launcher's simple-rewrite flag, asking it to write the modified node back, and
        // COMPUTE_FRAMES has the frames and max stack of the added jumps and locals computed; 0
        // leaves the class bytes as they were. Only PATCH_APPLIED sets them, so an already-patched
        // class is not rewritten.
        return changed ? 256 | ClassWriter.COMPUTE_FRAMES : 0;
    }

    /**
     * Writes three properties per feature: the flag, its .active twin and a reason.
     * PATCH_ALREADY_PRESENT sets the flags exactly as PATCH_APPLIED does and differs only in the
     * reason "already-patched"; any other value, including unknown codes, counts as none.
     */
    private static void applyPatchState(String key, String reasonKey, int patchState, String appliedReason, String noneReason) {
        if (patchState == PATCH_APPLIED) {
            System.setProperty(key, "true");
            System.setProperty(reasonKey, appliedReason);
            System.setProperty(key + ".active", "true");
        } else if (patchState == PATCH_ALREADY_PRESENT) {
            System.setProperty(key, "true");
            System.setProperty(reasonKey, "already-patched");
            System.setProperty(key + ".active", "true");
        } else {
            System.setProperty(key, "false");
            System.setProperty(reasonKey, noneReason);
            System.setProperty(key + ".active", "false");
        }
    }

    /**
     * Clears both flags but keeps a reason that was already recorded. For example, if serverTick
     * was set with reason sig-booleanSupplier and a later step on the same class throws,
     * serverTick becomes false while its reason stays sig-booleanSupplier.
     */
    private static void applyPatchFailure(String flagKey, String reasonKey, Throwable throwable) {
        System.setProperty(flagKey, "false");
        System.setProperty(flagKey + ".active", "false");
        ensureReason(reasonKey, "exception-" + throwable.getClass().getName());
    }

    /**
     * An empty string is treated like a missing property, so the fallback replaces it.
     */
    private static void ensureReason(String key, String fallback) {
        String current = System.getProperty(key);
        if (current == null || current.isEmpty()) {
            System.setProperty(key, fallback);
        }
    }

    /**
     * Priority is applied over already-present over none, so one applied part makes the whole
     * applied even if the other part found nothing.
     */
    private static int combinePatchStates(int tasksTimingState, int queuedTaskState) {
        if (tasksTimingState == PATCH_APPLIED || queuedTaskState == PATCH_APPLIED) {
            return PATCH_APPLIED;
        }
        if (tasksTimingState == PATCH_ALREADY_PRESENT || queuedTaskState == PATCH_ALREADY_PRESENT) {
            return PATCH_ALREADY_PRESENT;
        }
        return PATCH_NONE;
    }

    /**
     * Adds a start hook at the head and an end hook before each return in every method with the
     * tick descriptor. A method counts as fully patched only when all three hold: the start hook
     * already existed, every return already had its end hook, and at least one return was seen.
     */
    private static int patchMinecraftServerTick(ClassNode classNode) {
        if (classNode == null || classNode.methods == null) {
            return PATCH_NONE;
        }
        boolean foundAny = false;
        boolean changed = false;
        boolean alreadyPatchedAll = true;
        for (MethodNode method : classNode.methods) {
            if (method == null || method.instructions == null || method.instructions.size() == 0) {
                continue;
            }
            if (!TICK_METHOD_DESC.equals(method.desc)) {
                continue;
            }
            foundAny = true;
            boolean hadStartHook = alreadyHasInvoke(method, MOD_HOOK_OWNER, "onAsmServerTickStart", VOID_DESC);
            if (!hadStartHook) {
                InsnList start = new InsnList();
                start.add(new MethodInsnNode(Opcodes.INVOKESTATIC, MOD_HOOK_OWNER, "onAsmServerTickStart", VOID_DESC, false));
                // insert with no anchor prepends, so the start hook runs before the first label
                // and line number of the method.
                method.instructions.insert(start);
                changed = true;
            }
            boolean allReturnsPatched = true;
            boolean sawReturn = false;
            for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
                int opcode = insn.getOpcode();
                // IRETURN through RETURN are the six contiguous return opcodes; ATHROW is outside
                // the range, so an exit by exception gets no end hook.
                if (opcode < Opcodes.IRETURN || opcode > Opcodes.RETURN) {
                    continue;
                }
                sawReturn = true;
                // Skipping a return whose nearest real predecessor is the end hook is what makes a
                // second pass leave the method alone.
                if (hasInvokeImmediatelyBefore(insn, MOD_HOOK_OWNER, "onAsmServerTickEnd", VOID_DESC)) {
                    continue;
                }
                InsnList end = new InsnList();
                end.add(new MethodInsnNode(Opcodes.INVOKESTATIC, MOD_HOOK_OWNER, "onAsmServerTickEnd", VOID_DESC, false));
                // The hook goes before the current return, and the loop continues from the
                // return's next node, so the new call is never revisited.
                method.instructions.insertBefore(insn, end);
                allReturnsPatched = false;
                changed = true;
            }
            if (!hadStartHook || !allReturnsPatched || !sawReturn) {
                alreadyPatchedAll = false;
            }
        }
        if (!foundAny) {
            return PATCH_NONE;
        }
        if (changed) {
            return PATCH_APPLIED;
        }
        // A class whose tick method already has the start hook and end hooks before its returns
        // yields PATCH_ALREADY_PRESENT; a tick method with no return at all yields PATCH_NONE,
        // even when nothing was added.
        return alreadyPatchedAll ? PATCH_ALREADY_PRESENT : PATCH_NONE;
    }

    /**
     * Brackets every call named runAllTasks inside tick-descriptor methods with start and end
     * hooks; the call's owner and descriptor are not checked, so every overload is wrapped.
     */
    private static int patchMinecraftServerRunAllTasksSites(ClassNode classNode) {
        if (classNode == null || classNode.methods == null) {
            return PATCH_NONE;
        }
        boolean changed = false;
        boolean foundAny = false;
        boolean alreadyPatchedAll = true;
        for (MethodNode method : classNode.methods) {
            if (method == null || method.instructions == null || method.instructions.size() == 0) {
                continue;
            }
            if (!TICK_METHOD_DESC.equals(method.desc)) {
                continue;
            }
            for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
                if (!(insn instanceof MethodInsnNode) || !"runAllTasks".equals(((MethodInsnNode) insn).name)) {
                    continue;
                }
                foundAny = true;
                // Skip labels, line numbers and frames around the call site.
                AbstractInsnNode prev = insn.getPrevious();
                // Pseudo instructions report opcode -1, so this walk lands on the nearest real
                // instruction before the call.
                while (prev != null && prev.getOpcode() == -1) {
                    prev = prev.getPrevious();
                }
                boolean hasStart = prev instanceof MethodInsnNode
                        && MOD_HOOK_OWNER.equals(((MethodInsnNode) prev).owner)
                        && "onAsmServerTasksStart".equals(((MethodInsnNode) prev).name)
                        && VOID_DESC.equals(((MethodInsnNode) prev).desc);
                AbstractInsnNode next = insn.getNext();
                while (next != null && next.getOpcode() == -1) {
                    next = next.getNext();
                }
                boolean hasEnd = next instanceof MethodInsnNode
                        && MOD_HOOK_OWNER.equals(((MethodInsnNode) next).owner)
                        && "onAsmServerTasksEnd".equals(((MethodInsnNode) next).name)
                        && VOID_DESC.equals(((MethodInsnNode) next).desc);
                // Only the missing side is added; a site that has just one of the two hooks still
                // marks the class as not fully patched.
                if (!hasStart || !hasEnd) {
                    alreadyPatchedAll = false;
                    if (!hasStart) {
                        InsnList start = new InsnList();
                        start.add(new MethodInsnNode(Opcodes.INVOKESTATIC, MOD_HOOK_OWNER, "onAsmServerTasksStart", VOID_DESC, false));
                        method.instructions.insertBefore(insn, start);
                        changed = true;
                    }
                    if (!hasEnd) {
                        InsnList end = new InsnList();
                        end.add(new MethodInsnNode(Opcodes.INVOKESTATIC, MOD_HOOK_OWNER, "onAsmServerTasksEnd", VOID_DESC, false));
                        // insert after the call places the end hook as the call's next node; the
                        // loop then visits that hook, which is not named runAllTasks, so it is
                        // skipped.
                        method.instructions.insert(insn, end);
                        changed = true;
                    }
                }
            }
        }
        if (!foundAny) {
            return PATCH_NONE;
        }
        if (changed) {
            return PATCH_APPLIED;
        }
        return alreadyPatchedAll ? PATCH_ALREADY_PRESENT : PATCH_NONE;
    }

    /**
     * Patches two methods separately: shouldRun(TickTask)Z gets a veto gate at its head, and
     * doRunTask(TickTask)V has its inner doRunTask(Runnable) call wrapped with start and end
     * hooks.
     */
    private static int patchMinecraftServerQueuedTaskHooks(ClassNode classNode) {
        if (classNode == null || classNode.methods == null) {
            return PATCH_NONE;
        }
        boolean foundShouldRun = false;
        boolean foundDoRunTask = false;
        boolean changed = false;
        boolean shouldRunPatched = false;
        boolean doRunTaskPatched = false;
        for (MethodNode method : classNode.methods) {
            if (method == null || method.instructions == null || method.instructions.size() == 0) {
                continue;
            }
            if ("shouldRun".equals(method.name) && "(Lnet/minecraft/server/TickTask;)Z".equals(method.desc)) {
                foundShouldRun = true;
                // A gate call found anywhere in shouldRun counts as patched; its position is not
                // checked.
                if (alreadyHasInvoke(method, MOD_HOOK_OWNER, "shouldRunQueuedTask", QUEUED_TASK_GATE_DESC)) {
                    shouldRunPatched = true;
                } else {
                    AbstractInsnNode anchor = firstRealInsn(method);
                    if (anchor != null) {
                        // Return false early when the hook vetoes the task.
                        InsnList gate = new InsnList();
                        LabelNode runLabel = new LabelNode();
                        // Slot 1 holds the TickTask argument when shouldRun is an instance method,
                        // which is the slot this gate reads.
                        gate.add(new VarInsnNode(Opcodes.ALOAD, 1));
                        gate.add(new MethodInsnNode(Opcodes.INVOKESTATIC, MOD_HOOK_OWNER, "shouldRunQueuedTask", QUEUED_TASK_GATE_DESC, false));
                        // A true (nonzero) result jumps over the early return and into the
                        // original body; false falls through to return 0.
                        gate.add(new JumpInsnNode(Opcodes.IFNE, runLabel));
                        gate.add(new InsnNode(Opcodes.ICONST_0));
                        gate.add(new InsnNode(Opcodes.IRETURN));
                        gate.add(runLabel);
                        method.instructions.insertBefore(anchor, gate);
                        changed = true;
                        shouldRunPatched = true;
                    }
                }
            } else if ("doRunTask".equals(method.name) && "(Lnet/minecraft/server/TickTask;)V".equals(method.desc)) {
                foundDoRunTask = true;
                // doRunTask counts as patched only when both the start and end hooks are present
                // somewhere in it.
                if (alreadyHasInvoke(method, MOD_HOOK_OWNER, "onAsmQueuedTaskStart", QUEUED_TASK_HOOK_DESC)
                        && alreadyHasInvoke(method, MOD_HOOK_OWNER, "onAsmQueuedTaskEnd", VOID_DESC)) {
                    doRunTaskPatched = true;
                    continue;
                }
                // Only the first doRunTask(Runnable) call in the method is wrapped, because the
                // loop breaks after the replacement. The start hook gets the TickTask from slot 1;
                // the call keeps the receiver and argument that the method pushed for it.
                for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; ) {
                    // The next node is captured before any edit, because the current node is
                    // removed from the list after it is replaced.
                    AbstractInsnNode nextInsn = insn.getNext();
                    if (!(insn instanceof MethodInsnNode) || !("doRunTask".equals(((MethodInsnNode) insn).name) && "(Ljava/lang/Runnable;)V".equals(((MethodInsnNode) insn).desc))) {
                        insn = nextInsn;
                        continue;
                    }
                    MethodInsnNode call = (MethodInsnNode) insn;
                    InsnList wrap = new InsnList();
                    wrap.add(new VarInsnNode(Opcodes.ALOAD, 1));
                    wrap.add(new MethodInsnNode(Opcodes.INVOKESTATIC, MOD_HOOK_OWNER, "onAsmQueuedTaskStart", QUEUED_TASK_HOOK_DESC, false));
                    // A copy of the call is inserted because the original node is removed next;
                    // opcode, owner, name, descriptor and interface flag are kept.
                    wrap.add(new MethodInsnNode(call.getOpcode(), call.owner, call.name, call.desc, call.itf));
                    wrap.add(new MethodInsnNode(Opcodes.INVOKESTATIC, MOD_HOOK_OWNER, "onAsmQueuedTaskEnd", VOID_DESC, false));
                    // The start hook pushes and consumes its own argument, so the receiver and
                    // Runnable already on the stack reach the copied call unchanged.
                    method.instructions.insertBefore(insn, wrap);
                    method.instructions.remove(insn);
                    changed = true;
                    doRunTaskPatched = true;
                    break;
                }
            }
        }
        if (!foundShouldRun && !foundDoRunTask) {
            return PATCH_NONE;
        }
        if (changed) {
            return PATCH_APPLIED;
        }
        // PATCH_ALREADY_PRESENT requires both methods to be found and patched; a class with only
        // one of them reports PATCH_NONE when nothing changed.
        if (foundShouldRun && foundDoRunTask && shouldRunPatched && doRunTaskPatched) {
            return PATCH_ALREADY_PRESENT;
        }
        return PATCH_NONE;
    }

    /**
     * Wraps every invoke(IEventListener, Event)V call in every event-bus method with a gate, a
     * start hook and an end hook.
     */
    private static int patchForgeTickListenerInvoke(ClassNode classNode) {
        if (classNode == null || classNode.methods == null) {
            return PATCH_NONE;
        }
        boolean changed = false;
        boolean foundAny = false;
        boolean alreadyPatchedAll = true;
        for (MethodNode method : classNode.methods) {
            if (method == null || method.instructions == null || method.instructions.size() == 0) {
                continue;
            }
            // A method already containing all three hooks is skipped as a whole, so its call sites
            // are neither counted nor wrapped again.
            boolean methodAlreadyPatched = alreadyHasInvoke(method, MOD_HOOK_OWNER, "shouldRunForgeTickListener", FORGE_LISTENER_GATE_DESC)
                    && alreadyHasInvoke(method, MOD_HOOK_OWNER, "onAsmForgeTickListenerStart", EVENT_ARG_DESC)
                    && alreadyHasInvoke(method, MOD_HOOK_OWNER, "onAsmForgeTickListenerEnd", VOID_DESC);
            if (methodAlreadyPatched) {
                continue;
            }
            for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; ) {
                AbstractInsnNode nextInsn = insn.getNext();
                if (!(insn instanceof MethodInsnNode) || !("invoke".equals(((MethodInsnNode) insn).name) && FORGE_EVENT_DESC.equals(((MethodInsnNode) insn).desc))) {
                    insn = nextInsn;
                    continue;
                }
                foundAny = true;
                MethodInsnNode call = (MethodInsnNode) insn;
                // Spill the call arguments into fresh locals so they can be passed to the hooks and reloaded.
                int listenerLocal = method.maxLocals++;
                int eventLocal = method.maxLocals++;
                InsnList wrap = new InsnList();
                LabelNode runLabel = new LabelNode();
                LabelNode endLabel = new LabelNode();
                // The event is on top of the stack, so it is stored first and the listener second.
                wrap.add(new VarInsnNode(Opcodes.ASTORE, eventLocal));
                wrap.add(new VarInsnNode(Opcodes.ASTORE, listenerLocal));
                wrap.add(new VarInsnNode(Opcodes.ALOAD, listenerLocal));
                wrap.add(new VarInsnNode(Opcodes.ALOAD, eventLocal));
                // When the gate returns false, the jump to endLabel skips the start hook, the
                // original invoke and the end hook; the receiver of an instance invoke is dropped.
                wrap.add(new MethodInsnNode(Opcodes.INVOKESTATIC, MOD_HOOK_OWNER, "shouldRunForgeTickListener", FORGE_LISTENER_GATE_DESC, false));
                wrap.add(new JumpInsnNode(Opcodes.IFNE, runLabel));
                if (call.getOpcode() != Opcodes.INVOKESTATIC) {
                    wrap.add(new InsnNode(Opcodes.POP));
                }
                wrap.add(new JumpInsnNode(Opcodes.GOTO, endLabel));
                wrap.add(runLabel);
                // The start hook receives the listener and event; both are then reloaded for the
                // copied call, on top of the receiver still waiting on the stack for an instance
                // call.
                wrap.add(new VarInsnNode(Opcodes.ALOAD, listenerLocal));
                wrap.add(new VarInsnNode(Opcodes.ALOAD, eventLocal));
                wrap.add(new MethodInsnNode(Opcodes.INVOKESTATIC, MOD_HOOK_OWNER, "onAsmForgeTickListenerStart", EVENT_ARG_DESC, false));
                wrap.add(new VarInsnNode(Opcodes.ALOAD, listenerLocal));
                wrap.add(new VarInsnNode(Opcodes.ALOAD, eventLocal));
                wrap.add(new MethodInsnNode(call.getOpcode(), call.owner, call.name, call.desc, call.itf));
                wrap.add(new MethodInsnNode(Opcodes.INVOKESTATIC, MOD_HOOK_OWNER, "onAsmForgeTickListenerEnd", VOID_DESC, false));
                wrap.add(endLabel);
                method.instructions.insertBefore(insn, wrap);
                method.instructions.remove(insn);
                changed = true;
                alreadyPatchedAll = false;
                // Resuming from the captured next node keeps the freshly inserted wrapper from
                // being scanned and wrapped again.
                insn = nextInsn;
            }
        }
        // When no unwrapped call was found, which includes every method being skipped as already
        // patched, this second pass reports PATCH_ALREADY_PRESENT if any method holds all three
        // hooks.
        if (!foundAny) {
            for (MethodNode method : classNode.methods) {
                if (method == null || method.instructions == null) {
                    continue;
                }
                if (alreadyHasInvoke(method, MOD_HOOK_OWNER, "shouldRunForgeTickListener", FORGE_LISTENER_GATE_DESC)
                        && alreadyHasInvoke(method, MOD_HOOK_OWNER, "onAsmForgeTickListenerStart", EVENT_ARG_DESC)
                        && alreadyHasInvoke(method, MOD_HOOK_OWNER, "onAsmForgeTickListenerEnd", VOID_DESC)) {
                    return PATCH_ALREADY_PRESENT;
                }
            }
            return PATCH_NONE;
        }
        if (changed) {
            return PATCH_APPLIED;
        }
        return alreadyPatchedAll ? PATCH_ALREADY_PRESENT : PATCH_NONE;
    }

    /**
     * Chooses the single best-scoring void method with an int argument and at least 20
     * instructions, then adds a start hook, replaces its int with a hook-computed budget and adds
     * end hooks before its returns.
     */
    private static int patchLevelTicksBudgetArgUniversal(ClassNode classNode) {
        if (classNode == null || classNode.methods == null) {
            return PATCH_NONE;
        }
        // Pick the void method with an int argument that looks most like the scheduled-tick loop.
        MethodNode best = null;
        int bestIntLocal = -1;
        int bestScore = Integer.MIN_VALUE;
        for (MethodNode method : classNode.methods) {
            // The size count includes labels, line numbers and frames, so the limit of 20 is on
            // list nodes, not on bytecode instructions.
            if (method == null || method.instructions == null || method.instructions.size() < 20) {
                continue;
            }
            if (!method.desc.endsWith(")V")) {
                continue;
            }
            int intLocal = firstIntArgLocalIndex(method.desc);
            // firstIntArgLocalIndex returns -1 when there is no int argument, which drops the
            // method here.
            if (intLocal <= 0) {
                continue;
            }
            int score = scoreLevelTicksCandidate(method, intLocal);
            // The comparison is strict, so on a tie the method that comes first in the class keeps
            // its place.
            if (score > bestScore) {
                bestScore = score;
                best = method;
                bestIntLocal = intLocal;
            }
        }
        if (best == null || bestIntLocal <= 0) {
            return PATCH_NONE;
        }
        boolean changed = false;
        boolean hadStartHook = alreadyHasInvoke(best, MOD_HOOK_OWNER, "onAsmScheduledTicksStart", VOID_DESC);
        if (!hadStartHook) {
            // Both the start hook and the budget code are inserted before the same anchor, so they
            // end up in that order; with anchor X the list becomes start, X and then start,
            // budget, X.
            AbstractInsnNode anchor = firstRealInsn(best);
            if (anchor == null) {
                return PATCH_NONE;
            }
            InsnList start = new InsnList();
            start.add(new MethodInsnNode(Opcodes.INVOKESTATIC, MOD_HOOK_OWNER, "onAsmScheduledTicksStart", VOID_DESC, false));
            best.instructions.insertBefore(anchor, start);
            changed = true;
        }
        boolean hadBudgetHook = alreadyHasInvoke(best, MOD_HOOK_OWNER, "computeScheduledTickBudget", "(I)I");
        if (!hadBudgetHook) {
            AbstractInsnNode anchor = firstRealInsn(best);
            if (anchor == null) {
                return PATCH_NONE;
            }
            // Replace the int argument with the budget computed by the hook.
            InsnList pre = new InsnList();
            // For example, if the int argument arrives as 65536, it is overwritten with the hook's
            // result before any original instruction reads it.
            pre.add(new VarInsnNode(Opcodes.ILOAD, bestIntLocal));
            pre.add(new MethodInsnNode(Opcodes.INVOKESTATIC, MOD_HOOK_OWNER, "computeScheduledTickBudget", "(I)I", false));
            pre.add(new VarInsnNode(Opcodes.ISTORE, bestIntLocal));
            best.instructions.insertBefore(anchor, pre);
            changed = true;
        }
        boolean allReturnsPatched = true;
        boolean sawReturn = false;
        for (AbstractInsnNode insn = best.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            int opcode = insn.getOpcode();
            if (opcode < Opcodes.IRETURN || opcode > Opcodes.RETURN) {
                continue;
            }
            sawReturn = true;
            if (hasInvokeImmediatelyBefore(insn, MOD_HOOK_OWNER, "onAsmScheduledTicksEnd", VOID_DESC)) {
                continue;
            }
            InsnList post = new InsnList();
            post.add(new MethodInsnNode(Opcodes.INVOKESTATIC, MOD_HOOK_OWNER, "onAsmScheduledTicksEnd", VOID_DESC, false));
            best.instructions.insertBefore(insn, post);
            allReturnsPatched = false;
            changed = true;
        }
        if (changed) {
            return PATCH_APPLIED;
        }
        // Already-present needs every piece: the start hook, the budget hook, end hooks before
        // every return, and at least one return.
        if (hadStartHook && hadBudgetHook && allReturnsPatched && sawReturn) {
            return PATCH_ALREADY_PRESENT;
        }
        return PATCH_NONE;
    }

    /**
     * Hooks tickBlockEntities()V and any tickNonPassenger method that returns void, with start and
     * end hooks, plus a per-ticker gate for block entities or a per-call gate for entities.
     */
    private static int patchServerLevelPhaseHooks(ClassNode classNode) {
        if (classNode == null || classNode.methods == null) {
            return PATCH_NONE;
        }
        boolean foundAny = false;
        boolean changed = false;
        boolean allAlreadyPatched = true;
        for (MethodNode method : classNode.methods) {
            if (method == null || method.instructions == null || method.instructions.size() == 0) {
                continue;
            }
            boolean isBlockEntities = "tickBlockEntities".equals(method.name) && VOID_DESC.equals(method.desc);
            boolean isEntityTick = "tickNonPassenger".equals(method.name)
                    && method.desc != null
                    && method.desc.endsWith(")V");
            if (!isBlockEntities && !isEntityTick) {
                continue;
            }
            foundAny = true;
            // The block-entity and entity methods share this one code path and differ only in the
            // hook names chosen here.
            String startName = isBlockEntities ? "onAsmBlockEntitiesStart" : "onAsmEntitiesStart";
            String endName = isBlockEntities ? "onAsmBlockEntitiesEnd" : "onAsmEntitiesEnd";
            boolean hadStartHook = alreadyHasInvoke(method, MOD_HOOK_OWNER, startName, VOID_DESC);
            if (!hadStartHook) {
                AbstractInsnNode anchor = firstRealInsn(method);
                if (anchor != null) {
                    InsnList start = new InsnList();
                    start.add(new MethodInsnNode(Opcodes.INVOKESTATIC, MOD_HOOK_OWNER, startName, VOID_DESC, false));
                    method.instructions.insertBefore(anchor, start);
                    changed = true;
                }
            }
            boolean blockGatePatched = true;
            // The ticker calls are wrapped only when no gate call is present yet; if the gate
            // exists, blockGatePatched stays true and the method is not touched again.
            if (isBlockEntities && !alreadyHasInvoke(method, MOD_HOOK_OWNER, "shouldRunBlockEntityTicker", BLOCK_ENTITY_GATE_DESC)) {
                int gatePatch = patchBlockEntityTickerCalls(method);
                if (gatePatch == PATCH_APPLIED) {
                    changed = true;
                }
                // PATCH_NONE, meaning no ticker call was found, also counts as not fully patched.
                if (gatePatch != PATCH_ALREADY_PRESENT) {
                    blockGatePatched = false;
                }
            }
            boolean entityGatePatched = true;
            if (isEntityTick && !alreadyHasInvoke(method, MOD_HOOK_OWNER, "shouldRunEntityTick", ENTITY_GATE_DESC)) {
                int gatePatch = patchEntityTickMethodGate(method);
                if (gatePatch == PATCH_APPLIED) {
                    changed = true;
                }
                if (gatePatch != PATCH_ALREADY_PRESENT) {
                    entityGatePatched = false;
                }
            }
            // The entity gate is inserted before this scan, so its early RETURN also gets an end
            // hook. A vetoed entity tick therefore still runs the start hook, then the end hook,
            // then returns.
            boolean sawReturn = false;
            boolean allReturnsPatched = true;
            for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
                int opcode = insn.getOpcode();
                if (opcode < Opcodes.IRETURN || opcode > Opcodes.RETURN) {
                    continue;
                }
                sawReturn = true;
                if (hasInvokeImmediatelyBefore(insn, MOD_HOOK_OWNER, endName, VOID_DESC)) {
                    continue;
                }
                InsnList end = new InsnList();
                end.add(new MethodInsnNode(Opcodes.INVOKESTATIC, MOD_HOOK_OWNER, endName, VOID_DESC, false));
                method.instructions.insertBefore(insn, end);
                allReturnsPatched = false;
                changed = true;
            }
            // Any missing piece, including no return at all, keeps the class from being reported
            // as already patched.
            if (!hadStartHook || !allReturnsPatched || !sawReturn || !blockGatePatched || !entityGatePatched) {
                allAlreadyPatched = false;
            }
        }
        if (!foundAny) {
            return PATCH_NONE;
        }
        if (changed) {
            return PATCH_APPLIED;
        }
        return allAlreadyPatched ? PATCH_ALREADY_PRESENT : PATCH_NONE;
    }

    /**
     * Wraps each ticker tick call so that a gate decides whether it runs, and per-block-entity
     * start and end hooks surround it when it does.
     */
    private static int patchBlockEntityTickerCalls(MethodNode method) {
        if (method == null || method.instructions == null || method.instructions.size() == 0) {
            return PATCH_NONE;
        }
        // All three hooks must already exist for the method to count as patched; otherwise every
        // matching call is wrapped.
        if (alreadyHasInvoke(method, MOD_HOOK_OWNER, "shouldRunBlockEntityTicker", BLOCK_ENTITY_GATE_DESC)
                && alreadyHasInvoke(method, MOD_HOOK_OWNER, "onAsmSingleBlockEntityTickStart", BLOCK_ENTITY_SINGLE_HOOK_DESC)
                && alreadyHasInvoke(method, MOD_HOOK_OWNER, "onAsmSingleBlockEntityTickEnd", VOID_DESC)) {
            return PATCH_ALREADY_PRESENT;
        }
        boolean changed = false;
        for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; ) {
            AbstractInsnNode nextInsn = insn.getNext();
            if (!(insn instanceof MethodInsnNode) || !("tick".equals(((MethodInsnNode) insn).name) && BLOCK_ENTITY_TICKER_DESC.equals(((MethodInsnNode) insn).desc))) {
                insn = nextInsn;
                continue;
            }
            MethodInsnNode call = (MethodInsnNode) insn;
            // Spill the receiver and arguments into fresh locals so the call can be gated.
            int tickerLocal = method.maxLocals++;
            int levelLocal = method.maxLocals++;
            int posLocal = method.maxLocals++;
            int stateLocal = method.maxLocals++;
            int blockEntityLocal = method.maxLocals++;
            InsnList wrap = new InsnList();
            LabelNode runLabel = new LabelNode();
            LabelNode endLabel = new LabelNode();
            // Stores run in reverse push order, block entity first and ticker last, so each value
            // lands in its own local.
            wrap.add(new VarInsnNode(Opcodes.ASTORE, blockEntityLocal));
            wrap.add(new VarInsnNode(Opcodes.ASTORE, stateLocal));
            wrap.add(new VarInsnNode(Opcodes.ASTORE, posLocal));
            wrap.add(new VarInsnNode(Opcodes.ASTORE, levelLocal));
            wrap.add(new VarInsnNode(Opcodes.ASTORE, tickerLocal));
            wrap.add(new VarInsnNode(Opcodes.ALOAD, tickerLocal));
            wrap.add(new MethodInsnNode(Opcodes.INVOKESTATIC, MOD_HOOK_OWNER, "shouldRunBlockEntityTicker", BLOCK_ENTITY_GATE_DESC, false));
            wrap.add(new JumpInsnNode(Opcodes.IFNE, runLabel));
            // The receiver and all four arguments are already in locals, so a veto can jump
            // straight to endLabel with the stack back to its state before the call.
            wrap.add(new JumpInsnNode(Opcodes.GOTO, endLabel));
            wrap.add(runLabel);
            wrap.add(new VarInsnNode(Opcodes.ALOAD, tickerLocal));
            // The per-ticker start hook gets the ticker object; the five values are then reloaded
            // in their original order for the copied call.
            wrap.add(new MethodInsnNode(Opcodes.INVOKESTATIC, MOD_HOOK_OWNER, "onAsmSingleBlockEntityTickStart", BLOCK_ENTITY_SINGLE_HOOK_DESC, false));
            wrap.add(new VarInsnNode(Opcodes.ALOAD, tickerLocal));
            wrap.add(new VarInsnNode(Opcodes.ALOAD, levelLocal));
            wrap.add(new VarInsnNode(Opcodes.ALOAD, posLocal));
            wrap.add(new VarInsnNode(Opcodes.ALOAD, stateLocal));
            wrap.add(new VarInsnNode(Opcodes.ALOAD, blockEntityLocal));
            wrap.add(new MethodInsnNode(call.getOpcode(), call.owner, call.name, call.desc, call.itf));
            wrap.add(new MethodInsnNode(Opcodes.INVOKESTATIC, MOD_HOOK_OWNER, "onAsmSingleBlockEntityTickEnd", VOID_DESC, false));
            wrap.add(endLabel);
            method.instructions.insertBefore(insn, wrap);
            method.instructions.remove(insn);
            changed = true;
            insn = nextInsn;
        }
        return changed ? PATCH_APPLIED : PATCH_NONE;
    }

    /**
     * Inserts a gate at the head of the entity tick method that returns at once when the hook
     * returns false for the method's first argument.
     */
    private static int patchEntityTickMethodGate(MethodNode method) {
        if (method == null || method.instructions == null || method.instructions.size() == 0) {
            return PATCH_NONE;
        }
        if (alreadyHasInvoke(method, MOD_HOOK_OWNER, "shouldRunEntityTick", ENTITY_GATE_DESC)) {
            return PATCH_ALREADY_PRESENT;
        }
        Type[] args = Type.getArgumentTypes(method.desc);
        // The gate is added only when the first parameter is an object type, because the hook
        // takes an Object.
        if (args.length < 1 || args[0].getSort() != Type.OBJECT) {
            return PATCH_NONE;
        }
        // The first argument sits in slot 0 of a static method and in slot 1 of an instance
        // method, after this.
        int entityLocal = (method.access & Opcodes.ACC_STATIC) != 0 ? 0 : 1;
        AbstractInsnNode anchor = firstRealInsn(method);
        if (anchor == null) {
            return PATCH_NONE;
        }
        InsnList gate = new InsnList();
        LabelNode runLabel = new LabelNode();
        gate.add(new VarInsnNode(Opcodes.ALOAD, entityLocal));
        gate.add(new MethodInsnNode(Opcodes.INVOKESTATIC, MOD_HOOK_OWNER, "shouldRunEntityTick", ENTITY_GATE_DESC, false));
        gate.add(new JumpInsnNode(Opcodes.IFNE, runLabel));
        // A plain RETURN fits because the caller selects only methods whose descriptor ends in )V.
        gate.add(new InsnNode(Opcodes.RETURN));
        gate.add(runLabel);
        method.instructions.insertBefore(anchor, gate);
        return PATCH_APPLIED;
    }

    // Heuristic score: long/object arguments, size, functional calls, tick-related types and the int used as a bound.
    private static int scoreLevelTicksCandidate(MethodNode method, int intLocal) {
        int score = 0;
        Type[] args = Type.getArgumentTypes(method.desc);
        boolean hasLong = false;
        boolean hasObj = false;
        for (Type argType : args) {
            if (argType == Type.LONG_TYPE) {
                hasLong = true;
            }
            if (argType.getSort() == Type.OBJECT) {
                hasObj = true;
            }
        }
        if (hasLong) {
            score += 6;
        }
        if (hasObj) {
            score += 2;
        }
        int insnCount = method.instructions.size();
        // Adds one point per 80 nodes, capped at 12; 2000 nodes give 25, which is held to 12.
        score += Math.min(12, insnCount / 80);
        boolean hasJavaFunc = false;
        boolean hasScheduledTick = false;
        boolean usesIntAsBound = false;
        for (AbstractInsnNode node = method.instructions.getFirst(); node != null; node = node.getNext()) {
            if (node instanceof MethodInsnNode) {
                MethodInsnNode call = (MethodInsnNode) node;
                String owner = call.owner;
                if (owner != null) {
                    if (owner.startsWith("java/util/function/")) {
                        hasJavaFunc = true;
                    }
                    // These are plain substring tests on internal names, so any owner whose
                    // package path contains ticks matches.
                    if (owner.contains("ticks") || owner.contains("ScheduledTick")) {
                        hasScheduledTick = true;
                    }
                }
            } else if (node instanceof TypeInsnNode) {
                TypeInsnNode typeInsn = (TypeInsnNode) node;
                String desc = typeInsn.desc;
                if (desc != null && (desc.contains("ScheduledTick") || desc.contains("ticks"))) {
                    hasScheduledTick = true;
                }
            } else if (node instanceof VarInsnNode) {
                VarInsnNode varInsn = (VarInsnNode) node;
                // Only an ILOAD of the chosen int slot whose next real instruction is a
                // conditional jump marks the int as a loop bound.
                if (varInsn.getOpcode() == Opcodes.ILOAD && varInsn.var == intLocal) {
                    AbstractInsnNode next = varInsn.getNext();
                    while (next != null && next.getOpcode() == -1) {
                        next = next.getNext();
                    }
                    if (next != null) {
                        int opcode = next.getOpcode();
                        if (opcode == Opcodes.IF_ICMPGE
                                || opcode == Opcodes.IF_ICMPGT
                                || opcode == Opcodes.IF_ICMPLE
                                || opcode == Opcodes.IF_ICMPLT) {
                            usesIntAsBound = true;
                        }
                        // The single-operand forms count too, where the int is tested against
                        // zero.
                        if (opcode == Opcodes.IFLE
                                || opcode == Opcodes.IFLT
                                || opcode == Opcodes.IFEQ) {
                            usesIntAsBound = true;
                        }
                    }
                }
            }
        }
        if (hasJavaFunc) {
            score += 8;
        }
        if (hasScheduledTick) {
            score += 8;
        }
        if (usesIntAsBound) {
            score += 6;
        }
        return score;
    }

    // Local slot of the first int argument, assuming an instance method (slot 0 is this).
    private static int firstIntArgLocalIndex(String desc) {
        Type[] args = Type.getArgumentTypes(desc);
        int idx = 1;
        for (Type argType : args) {
            if (argType == Type.INT_TYPE) {
                return idx;
            }
            idx += argType.getSize();
        }
        return -1;
    }

    /**
     * Returns the first node with a real opcode; if every node is a pseudo instruction it falls
     * back to the first node, and it returns null only for an empty list.
     */
    private static AbstractInsnNode firstRealInsn(MethodNode method) {
        for (AbstractInsnNode node = method.instructions.getFirst(); node != null; node = node.getNext()) {
            if (node.getOpcode() != -1) {
                return node;
            }
        }
        return method.instructions.getFirst();
    }

    /**
     * Matches owner, name and descriptor anywhere in the method, ignoring the opcode and position;
     * the idempotency checks above rely on this.
     */
    private static boolean alreadyHasInvoke(MethodNode method, String owner, String name, String desc) {
        for (AbstractInsnNode node : method.instructions) {
            if (node instanceof MethodInsnNode) {
                MethodInsnNode call = (MethodInsnNode) node;
                if (owner.equals(call.owner) && name.equals(call.name) && desc.equals(call.desc)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Skips labels, line numbers and frames and is true only when the nearest real instruction
     * before insn is the named call.
     */
    private static boolean hasInvokeImmediatelyBefore(AbstractInsnNode insn, String owner, String name, String desc) {
        AbstractInsnNode previous = insn.getPrevious();
        while (previous != null && previous.getOpcode() == -1) {
            previous = previous.getPrevious();
        }
        if (previous instanceof MethodInsnNode) {
            MethodInsnNode call = (MethodInsnNode) previous;
            return owner.equals(call.owner) && name.equals(call.name) && desc.equals(call.desc);
        }
        return false;
    }
}
