// Stand-in for the game's block entity (the game is served by no registry here): a type in the
// block entity ticker's signature.
package net.minecraft.world.level.block.entity;

public class BlockEntity {
}
