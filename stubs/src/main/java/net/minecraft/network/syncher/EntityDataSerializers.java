// Stand-in (skeleton, to be filled): net.minecraft.network.syncher.EntityDataSerializers.
package net.minecraft.network.syncher;

public class EntityDataSerializers {
}
