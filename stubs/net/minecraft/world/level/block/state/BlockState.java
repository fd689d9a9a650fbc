// Stand-in for the game's block state (the game is served by no registry here): a type in the
// block entity ticker's signature.
package net.minecraft.world.level.block.state;

public class BlockState {
}
