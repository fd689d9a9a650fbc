// Stand-in for the launcher's environment (ModLauncher is served by no registry here): the
// project's transformation service takes it and reads nothing from it.
package cpw.mods.modlauncher.api;

public interface IEnvironment {
}
