// Stand-in (skeleton, to be filled): net.neoforged.api.distmarker.Dist.
package net.neoforged.api.distmarker;

public class Dist {
}
