// Stand-in (skeleton, to be filled): net.minecraft.network.syncher.EntityDataAccessor.
package net.minecraft.network.syncher;

public class EntityDataAccessor<T> {
}
