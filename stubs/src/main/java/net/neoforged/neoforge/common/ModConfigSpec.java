// Stand-in (skeleton, to be filled): net.neoforged.neoforge.common.ModConfigSpec.
package net.neoforged.neoforge.common;

public class ModConfigSpec {
    public static class BooleanValue {}
    public static class Builder {}
    public static class ConfigValue<T> {}
    public static class DoubleValue {}
    public static class EnumValue<T> {}
    public static class IntValue {}
}
