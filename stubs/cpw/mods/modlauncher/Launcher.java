// Stand-in for ModLauncher's launcher (served by no registry here); it does the host's part and no
// more. It finds every launch plugin and transformation service through their service files, then
// defines the game's classes and the mod's runtime class itself, offering each first to the
// plugins and then to the transformers, and starts `main` of the class named by its first argument.
package cpw.mods.modlauncher;

import cpw.mods.modlauncher.api.IEnvironment;
import cpw.mods.modlauncher.api.ITransformationService;
import cpw.mods.modlauncher.api.ITransformer;
import cpw.mods.modlauncher.api.ITransformerVotingContext;
import cpw.mods.modlauncher.api.TransformerVoteResult;
import cpw.mods.modlauncher.serviceapi.ILaunchPluginService;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;

public final class Launcher extends ClassLoader {
    private final List<ILaunchPluginService> plugins = new ArrayList<>();
    private final List<ITransformer<ClassNode>> transformers = new ArrayList<>();
    private final ITransformerVotingContext context = new ITransformerVotingContext() { };

    @SuppressWarnings("unchecked")
    public Launcher() {
        super(Launcher.class.getClassLoader());
        ServiceLoader.load(ILaunchPluginService.class).forEach(plugins::add);
        List<ITransformationService> services = new ArrayList<>();
        ServiceLoader.load(ITransformationService.class).forEach(services::add);
        Set<String> names = new HashSet<>();
        plugins.forEach(plugin -> names.add(plugin.name()));
        services.forEach(service -> names.add(service.name()));
        IEnvironment environment = new IEnvironment() { };
        for (ITransformationService service : services) {
            service.initialize(environment);
            service.onLoad(environment, names);
            service.transformers().forEach(transformer -> transformers.add(transformer));
        }
    }

    public static void main(String[] args) throws Exception {
        Class<?> main = Class.forName(args[0], true, new Launcher());
        main.getMethod("main", String[].class).invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
    }

    // The game and the mod's runtime class are defined here, so that they see the same classes;
    // the launcher API, the services, ASM and the JDK come from the parent.
    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!name.startsWith("net.minecraft") && !name.equals("org.belvadex.BelvaDexMod")) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                byte[] bytes;
                try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                    if (in == null) {
                        throw new ClassNotFoundException(name);
                    }
                    bytes = transform(name, in.readAllBytes());
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                loaded = defineClass(name, bytes, 0, bytes.length);
            }
            return loaded;
        }
    }

    private byte[] transform(String name, byte[] bytes) {
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, 0);
        Type type = Type.getObjectType(node.name);
        // A plugin's flags: 0 keeps the bytes, 256 writes the node back as it is, and ClassWriter's
        // COMPUTE_MAXS and COMPUTE_FRAMES have the max stack, or the frames too, computed anew. A
        // transformer's class gets its frames computed.
        int flags = 0;
        for (ILaunchPluginService plugin : plugins) {
            for (ILaunchPluginService.Phase phase : plugin.handlesClass(type, false)) {
                flags |= plugin.processClassWithFlags(phase, node, type, "classloading");
            }
        }
        for (ITransformer<ClassNode> transformer : transformers) {
            if (transformer.targets().contains(ITransformer.Target.targetClass(name))
                    && transformer.castVote(context) == TransformerVoteResult.YES) {
                node = transformer.transform(node, context);
                flags |= ClassWriter.COMPUTE_FRAMES;
            }
        }
        if (flags == 0) {
            return bytes;
        }
        ClassWriter writer = new ClassWriter(flags & (ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES));
        node.accept(writer);
        return writer.toByteArray();
    }
}
