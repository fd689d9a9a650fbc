// Stand-in for the game's entity (the game is served by no registry here).
package net.minecraft.world.entity;

public abstract class Entity {
    public abstract void tick();
}
