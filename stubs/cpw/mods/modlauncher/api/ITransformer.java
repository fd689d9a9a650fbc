// Stand-in for the launcher's transformer API (ModLauncher is served by no registry here): only
// the members that the project's code and the stand-in launcher call.
package cpw.mods.modlauncher.api;

import java.util.Set;

public interface ITransformer<T> {
    T transform(T input, ITransformerVotingContext context);

    TransformerVoteResult castVote(ITransformerVotingContext context);

    Set<Target> targets();

    record Target(String className) {
        public static Target targetClass(String className) {
            return new Target(className);
        }
    }
}
