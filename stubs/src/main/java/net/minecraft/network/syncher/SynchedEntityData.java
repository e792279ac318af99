// Stand-in (skeleton, to be filled): net.minecraft.network.syncher.SynchedEntityData.
package net.minecraft.network.syncher;

public class SynchedEntityData {
    public static class Builder {}
    public static class DataValue<T> {}
}
