// Stand-in (skeleton, to be filled): net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructureTemplate {
}
