// Stand-in for the game's block position (the game is served by no registry here): a type in the
// block entity ticker's signature.
package net.minecraft.core;

public class BlockPos {
}
