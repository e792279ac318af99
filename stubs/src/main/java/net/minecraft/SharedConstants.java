// Stand-in (skeleton, to be filled): net.minecraft.SharedConstants.
package net.minecraft;

public class SharedConstants {
}
