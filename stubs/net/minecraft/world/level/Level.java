// Stand-in for the game's level (the game is served by no registry here): a type in the block
// entity ticker's signature.
package net.minecraft.world.level;

public class Level {
}
