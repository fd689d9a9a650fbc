// Stand-in for the game's server level (the game is served by no registry here), in the shapes
// that the project's patches look for.
package net.minecraft.server.level;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.ticks.LevelTicks;

public class ServerLevel extends Level {
    private final LevelTicks<Runnable> blockTicks;
    private final List<Entity> entities;
    private final List<BlockEntityTicker<BlockEntity>> blockEntityTickers;
    private long gameTime;

    public ServerLevel(LevelTicks<Runnable> blockTicks, List<Entity> entities, List<BlockEntityTicker<BlockEntity>> blockEntityTickers) {
        this.blockTicks = blockTicks;
        this.entities = entities;
        this.blockEntityTickers = blockEntityTickers;
    }

    public void tick(BooleanSupplier hasTimeLeft) {
        blockTicks.tick(++gameTime, 65536, (pos, scheduled) -> scheduled.run());
        for (Entity entity : entities) {
            tickNonPassenger(entity);
        }
        tickBlockEntities();
    }

    /**
     * Ticks only the entity itself, unlike the game, which also ticks the entity's passengers
     * here.
     */
    private void tickNonPassenger(Entity entity) {
        entity.tick();
    }

    private void tickBlockEntities() {
        for (BlockEntityTicker<BlockEntity> ticker : blockEntityTickers) {
            ticker.tick(this, new BlockPos(), new BlockState(), new BlockEntity());
        }
    }
}
