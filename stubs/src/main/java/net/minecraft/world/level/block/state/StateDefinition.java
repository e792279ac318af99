// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.state.StateDefinition.
package net.minecraft.world.level.block.state;

public class StateDefinition {
    public static class Builder<T0, T1> {}
}
