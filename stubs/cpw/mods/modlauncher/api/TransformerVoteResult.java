// Stand-in for the launcher's vote result (ModLauncher is served by no registry here): the one
// vote that the project's transformers cast.
package cpw.mods.modlauncher.api;

public enum TransformerVoteResult {
    YES
}
