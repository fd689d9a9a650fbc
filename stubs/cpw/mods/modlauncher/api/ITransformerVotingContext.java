// Stand-in for the launcher's voting context (ModLauncher is served by no registry here): the
// project's transformers take it and read nothing from it.
package cpw.mods.modlauncher.api;

public interface ITransformerVotingContext {
}
