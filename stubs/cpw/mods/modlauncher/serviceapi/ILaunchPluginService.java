// Stand-in for the launcher's launch plugin API (ModLauncher is served by no registry here):
// only the members that the project's code and the stand-in launcher call.
package cpw.mods.modlauncher.serviceapi;

import java.util.EnumSet;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;

public interface ILaunchPluginService {
    enum Phase { BEFORE, AFTER }

    String name();

    EnumSet<Phase> handlesClass(Type classType, boolean isEmpty);

    int processClassWithFlags(Phase phase, ClassNode classNode, Type classType, String reason);
}
