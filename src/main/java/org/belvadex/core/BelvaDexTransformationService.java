/*
 * Registers three ModLauncher transformers that rewrite the bytecode of the MinecraftServer,
 * LevelTicks and ServerLevel classes as they load, inserting static calls into
 * org/belvadex/BelvaDexMod. Two patchers wrap every (BooleanSupplier)V method, or the largest one,
 * with start and end calls. The third picks the best-scoring void method with an int parameter and
 * replaces that parameter with the value returned by computeScheduledTickBudget. Each transformer
 * edits the ClassNode in place and returns it, and each patcher first looks for calls it already
 * added so a second pass adds nothing. Outcomes are shared only through JVM-wide system
 * properties.
 */
package org.belvadex.core;

import cpw.mods.modlauncher.api.IEnvironment;
import cpw.mods.modlauncher.api.ITransformationService;
import cpw.mods.modlauncher.api.ITransformer;
import cpw.mods.modlauncher.api.ITransformerVotingContext;
import cpw.mods.modlauncher.api.TransformerVoteResult;

import java.util.Collections;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * BelvaDex ASM core service.
 *
 * Goals:
 * - Install server tick window markers (BelvaDexMod.onAsmServerTickStart/End) in MinecraftServer (BooleanSupplier)V methods.
 * - Install server level tick markers (BelvaDexMod.onAsmServerLevelTickStart/End) in ServerLevel.tick(BooleanSupplier).
 * - Install LevelTicks (ticks package) scheduled-tick budget limiting on the most plausible int-budget method.
 * - If no plausible candidate is found, skip that patch.
 *
 * Switches/markers:
 * - org.belvadex.asm.pluginLoaded=true once the service is initialized.
 * - org.belvadex.asm.*.seen => transformer invoked for that class.
 * - org.belvadex.asm.* => true if patch applied, false otherwise.
 * - org.belvadex.asm.*.reason => which heuristic matched, or why we skipped.
 */
public final class BelvaDexTransformationService implements ITransformationService {

    @Override
    public String name() {
        return "belvadex-core";
    }

    @Override
    public void initialize(IEnvironment environment) {
        // Set during initialize, so a reader of this property can tell the service came up even if
        // none of the target classes is ever loaded.
        System.setProperty("org.belvadex.asm.pluginLoaded", "true");
    }

    @Override
    public void onLoad(IEnvironment environment, java.util.Set<String> otherServices) {
        // No-op.
    }

    @Override
    public List<ITransformer> transformers() {
        // Each transformer targets exactly one class, so the order here does not decide which
        // patch runs first on a class.
        return List.of(
                new MinecraftServerTransformer(),
                new LevelTicksTransformer(),
                new ServerLevelTransformer()
        );
    }

    // --------------------
    // Transformers
    // --------------------

    private static final class MinecraftServerTransformer implements ITransformer<ClassNode> {
        @Override
        public ClassNode transform(ClassNode input, ITransformerVotingContext context) {
            // Only success is recorded by this transformer: no seen, false or reason property is
            // written, so on no change the serverTick property keeps whatever value it already
            // had.
            boolean changed = patchMinecraftServerTick(input);
            if (changed) {
                System.setProperty("org.belvadex.asm.patched", "true");
                System.setProperty("org.belvadex.asm.serverTick", "true");
            }
            // The same node is returned after being mutated in place; nothing is copied.
            return input;
        }

        @Override
        public TransformerVoteResult castVote(ITransformerVotingContext context) {
            // Every transformer here votes YES unconditionally, so the choice to patch is made
            // inside transform, not by voting.
            return TransformerVoteResult.YES;
        }

        @Override
        public java.util.Set<Target> targets() {
            return Collections.singleton(Target.targetClass("net.minecraft.server.MinecraftServer"));
        }
    }

    private static final class ServerLevelTransformer implements ITransformer<ClassNode> {
        @Override
        public ClassNode transform(ClassNode input, ITransformerVotingContext context) {
            // Written before patching, so seen=true together with serverLevel=false means the
            // class was reached but no matching method was found.
            System.setProperty("org.belvadex.asm.serverLevel.seen", "true");
            boolean changed = patchServerLevelTickEntryExit(input);
            if (changed) {
                System.setProperty("org.belvadex.asm.patched", "true");
                System.setProperty("org.belvadex.asm.serverLevel", "true");
                // On success the reason is overwritten outright, while the failure branch uses
                // ensureReason and keeps any reason already present.
                System.setProperty("org.belvadex.asm.serverLevel.reason", "sig-booleanSupplier");
            } else {
                System.setProperty("org.belvadex.asm.serverLevel", "false");
                ensureReason("org.belvadex.asm.serverLevel.reason", "no-sig-booleanSupplier");
            }
            return input;
        }

        @Override
        public TransformerVoteResult castVote(ITransformerVotingContext context) {
            return TransformerVoteResult.YES;
        }

        @Override
        public java.util.Set<Target> targets() {
            return Collections.singleton(Target.targetClass("net.minecraft.server.level.ServerLevel"));
        }
    }

    private static final class LevelTicksTransformer implements ITransformer<ClassNode> {
        @Override
        public ClassNode transform(ClassNode input, ITransformerVotingContext context) {
            System.setProperty("org.belvadex.asm.levelTicks.seen", "true");

            // Returns true both when the budget call is injected now and when it is already
            // present from an earlier pass.
            boolean changed = patchLevelTicksBudgetArgUniversal(input);

            if (changed) {
                System.setProperty("org.belvadex.asm.patched", "true");
                System.setProperty("org.belvadex.asm.levelTicks", "true");
                System.setProperty("org.belvadex.asm.levelTicks.reason", "universal-budget-int");
            } else {
                System.setProperty("org.belvadex.asm.levelTicks", "false");
                ensureReason("org.belvadex.asm.levelTicks.reason", "no-universal-candidate");
            }
            return input;
        }

        @Override
        public TransformerVoteResult castVote(ITransformerVotingContext context) {
            return TransformerVoteResult.YES;
        }

        @Override
        public java.util.Set<Target> targets() {
            return Collections.singleton(Target.targetClass("net.minecraft.world.ticks.LevelTicks"));
        }
    }



    /**
     * Writes the fallback only when the property is missing or empty, so a non-empty reason set
     * earlier wins over the generic failure text.
     */
    private static void ensureReason(String key, String fallback) {
        String v = System.getProperty(key);
        if (v == null || v.isEmpty()) {
            System.setProperty(key, fallback);
        }
    }

    // --------------------
    // Patch: MinecraftServer.tick(BooleanSupplier)V
    // --------------------

    private static boolean patchMinecraftServerTick(ClassNode cn) {
        if (cn == null || cn.methods == null) return false;

        boolean patchedAny = false;

        for (MethodNode m : cn.methods) {
            if (m == null || m.instructions == null || m.instructions.size() == 0) continue;

            // We do not verify the method name here; every (BooleanSupplier)V method is patched.
            if (!"(Ljava/util/function/BooleanSupplier;)V".equals(m.desc)) continue;

            // The start call is looked for anywhere in the method; it is inserted at the very
            // front of the list, ahead of any leading label or line-number node.
            if (!alreadyHasInvoke(m, "org/belvadex/BelvaDexMod", "onAsmServerTickStart", "()V")) {
                InsnList start = new InsnList();
                start.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "org/belvadex/BelvaDexMod", "onAsmServerTickStart", "()V", false));
                m.instructions.insert(start); // insert at method start
                patchedAny = true;
            }

            // End hook before every return (RETURN/ARETURN/etc.)
            for (AbstractInsnNode insn = m.instructions.getFirst(); insn != null; insn = insn.getNext()) {
                int op = insn.getOpcode();
                // IRETURN through RETURN covers all six return opcodes. ATHROW is outside this
                // range, so a method left by an exception runs no end hook.
                if (op < Opcodes.IRETURN || op > Opcodes.RETURN) continue;

                // Skipping returns already preceded by the end call keeps repeated transforms from
                // stacking duplicate calls.
                if (hasInvokeImmediatelyBefore(insn, "org/belvadex/BelvaDexMod", "onAsmServerTickEnd", "()V")) {
                    continue;
                }

                InsnList end = new InsnList();
                end.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "org/belvadex/BelvaDexMod", "onAsmServerTickEnd", "()V", false));
                // The new call goes before insn, and the loop continues from insn.getNext(), so
                // the inserted node is never revisited.
                m.instructions.insertBefore(insn, end);
                patchedAny = true;
            }
        }

        return patchedAny;
    }

    // --------------------
    // Patch: ServerLevel.tick(BooleanSupplier)V
    // --------------------

    private static boolean patchServerLevelTickEntryExit(ClassNode cn) {
        if (cn == null || cn.methods == null) return false;

        // Heuristic: pick the most complex method with the desired signature.
        MethodNode tick = null;
        // Starting at -1 lets the first non-empty match win; the strict comparison keeps the
        // earlier method on a tie. Example: matches of 40 and 900 instructions select the 900 one.
        int bestSize = -1;

        for (MethodNode m : cn.methods) {
            if (m == null || m.instructions == null || m.instructions.size() == 0) continue;
            if (!"(Ljava/util/function/BooleanSupplier;)V".equals(m.desc)) continue;

            int sz = m.instructions.size();
            if (sz > bestSize) {
                bestSize = sz;
                tick = m;
            }
        }

        if (tick == null) return false;

        boolean changed = false;

        // Ensure tickStart is the very first real instruction in ServerLevel.tick()
        if (!alreadyHasInvoke(tick, "org/belvadex/BelvaDexMod", "onAsmServerLevelTickStart", "()V")) {
            // The call is placed before the first node with a real opcode, so leading labels, line
            // numbers and frames stay ahead of it.
            AbstractInsnNode anchor = firstRealInsn(tick);
            if (anchor == null) return false;

            InsnList pre = new InsnList();
            pre.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "org/belvadex/BelvaDexMod", "onAsmServerLevelTickStart", "()V", false));
            tick.instructions.insertBefore(anchor, pre);
            changed = true;
        }

        // Ensure tickEnd runs before every return
        for (AbstractInsnNode n = tick.instructions.getFirst(); n != null; n = n.getNext()) {
            int op = n.getOpcode();
            if (op < Opcodes.IRETURN || op > Opcodes.RETURN) continue;

            if (hasInvokeImmediatelyBefore(n, "org/belvadex/BelvaDexMod", "onAsmServerLevelTickEnd", "()V")) {
                continue;
            }

            InsnList post = new InsnList();
            post.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "org/belvadex/BelvaDexMod", "onAsmServerLevelTickEnd", "()V", false));
            tick.instructions.insertBefore(n, post);
            changed = true;
        }

        return changed;
    }

// --------------------
// Patch: LevelTicks (ticks package): force scheduled tick budget cap at entry
// Finds an int arg and replaces it with BelvaDexMod.computeScheduledTickBudget(i).
// --------------------

    private static boolean patchLevelTicksBudgetArgUniversal(ClassNode cn) {
        if (cn == null || cn.methods == null) return false;

        MethodNode best = null;
        int bestIntLocal = -1;
        int bestScore = Integer.MIN_VALUE;

        for (MethodNode m : cn.methods) {
            // Methods under 20 instructions and any non-void method are never candidates.
            if (m == null || m.instructions == null || m.instructions.size() < 20) continue;
            if (!m.desc.endsWith(")V")) continue;

            // A result of -1 means the descriptor has no int parameter, so the method is dropped.
            int intLocal = firstIntArgLocalIndex(m.desc);
            if (intLocal <= 0) continue;

            // bestScore starts at Integer.MIN_VALUE, so the first candidate always takes the lead;
            // later ones need a strictly higher score.
            int score = scoreLevelTicksCandidate(m, intLocal);
            if (score > bestScore) {
                bestScore = score;
                best = m;
                bestIntLocal = intLocal;
            }
        }

        if (best == null || bestIntLocal <= 0) return false;

        // Safety: avoid re-inject
        if (alreadyHasInvoke(best, "org/belvadex/BelvaDexMod", "computeScheduledTickBudget", "(I)I")) {
            return true;
        }

        AbstractInsnNode anchor = firstRealInsn(best);
        if (anchor == null) return false;

        // Load the chosen int parameter, pass it through computeScheduledTickBudget and store the
        // result back in the same slot, so the rest of the body reads the returned value. Example:
        // a caller passing 65536 leaves the body seeing computeScheduledTickBudget(65536).
        InsnList pre = new InsnList();
        pre.add(new VarInsnNode(Opcodes.ILOAD, bestIntLocal));
        pre.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "org/belvadex/BelvaDexMod", "computeScheduledTickBudget", "(I)I", false));
        pre.add(new VarInsnNode(Opcodes.ISTORE, bestIntLocal));

        best.instructions.insertBefore(anchor, pre);
        return true;
    }

    private static int scoreLevelTicksCandidate(MethodNode m, int intLocal) {
        int score = 0;

        // Prefer signature hints: a long argument and object arguments
        Type[] args = Type.getArgumentTypes(m.desc);
        boolean hasLong = false;
        boolean hasObj = false;
        for (Type a : args) {
            // ASM returns its shared primitive Type constants for primitive arguments, so identity
            // comparison with LONG_TYPE works.
            if (a == Type.LONG_TYPE) hasLong = true;
            if (a.getSort() == Type.OBJECT) hasObj = true;
        }
        if (hasLong) score += 6;
        if (hasObj) score += 2;

        // Prefer big methods
        int insnCount = m.instructions.size();
        // One point per 80 instructions, capped: 500 instructions give +6, and 960 or more give
        // the full +12.
        score += Math.min(12, insnCount / 80); // up to +12

        boolean hasJavaFunc = false;
        boolean hasScheduledTick = false;
        boolean usesIntAsBound = false;

        for (AbstractInsnNode n = m.instructions.getFirst(); n != null; n = n.getNext()) {
            if (n instanceof MethodInsnNode mi) {
                String o = mi.owner;
                if (o != null) {
                    if (o.startsWith("java/util/function/")) hasJavaFunc = true;
                    // Plain substring tests on internal names, so any call on a class whose
                    // internal name contains ticks, including ones in the
                    // net/minecraft/world/ticks package, sets the flag.
                    if (o.contains("ticks") || o.contains("ScheduledTick")) hasScheduledTick = true;
                }
            } else if (n instanceof TypeInsnNode ti) {
                String d = ti.desc;
                if (d != null && (d.contains("ScheduledTick") || d.contains("ticks"))) hasScheduledTick = true;
            } else if (n instanceof VarInsnNode vi) {
                // Check if the int arg is used as a bound in the next compare opcode
                if (vi.getOpcode() == Opcodes.ILOAD && vi.var == intLocal) {
                    // skip pseudo-instructions, then look for ifle/iflt/ifeq/if_icmpge/etc
                    AbstractInsnNode p = vi.getNext();
                    while (p != null && p.getOpcode() == -1) p = p.getNext();
                    if (p != null) {
                        int op = p.getOpcode();
                        // Only a conditional branch directly after the load counts. For a loop
                        // test like i < budget compiled as iload i, iload budget, if_icmpge, the
                        // budget load is the one immediately followed by the compare.
                        if (op == Opcodes.IFLE || op == Opcodes.IFLT || op == Opcodes.IFEQ || op == Opcodes.IF_ICMPGE || op == Opcodes.IF_ICMPGT || op == Opcodes.IF_ICMPLE || op == Opcodes.IF_ICMPLT) {
                            usesIntAsBound = true;
                        }
                    }
                }
            }
        }

        if (hasJavaFunc) score += 8;
        if (hasScheduledTick) score += 8;
        if (usesIntAsBound) score += 6;

        return score;
    }

    private static int firstIntArgLocalIndex(String desc) {
        Type[] args = Type.getArgumentTypes(desc);
        // Slot 0 holds this, and long and double arguments take two slots. Example: desc (JI)V
        // puts the long at slot 1 and returns 3 for the int.
        int idx = 1; // 'this'
        for (Type a : args) {
            if (a == Type.INT_TYPE) return idx;
            idx += a.getSize();
        }
        return -1;
    }

    private static AbstractInsnNode firstRealInsn(MethodNode m) {
        AbstractInsnNode n = m.instructions.getFirst();
        while (n != null && n.getOpcode() == -1) n = n.getNext();
        // If every node is a pseudo-instruction, the first node is returned instead; null comes
        // back only for an empty list.
        return n != null ? n : m.instructions.getFirst();
    }

    // --------------------
    // Helpers
    // --------------------

    private static boolean alreadyHasInvoke(MethodNode m, String owner, String name, String desc) {
        // Matches a call at any position, not just at the method start, so any existing call to
        // the hook counts.
        for (AbstractInsnNode n : m.instructions) {
            if (n instanceof MethodInsnNode mi) {
                if (owner.equals(mi.owner) && name.equals(mi.name) && desc.equals(mi.desc)) return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the nearest previous real instruction (skipping labels, line numbers and frames)
     * is a call to the requested method.
     */
    private static boolean hasInvokeImmediatelyBefore(AbstractInsnNode insn, String owner, String name, String desc) {
        AbstractInsnNode p = insn.getPrevious();
        while (p != null && p.getOpcode() == -1) {
            p = p.getPrevious();
        }
        // Only the single nearest real instruction is checked; if any other instruction sits
        // between the call and the return, another hook call is inserted.
        if (p instanceof MethodInsnNode mi) {
            return owner.equals(mi.owner) && name.equals(mi.name) && desc.equals(mi.desc);
        }
        return false;
    }
}
