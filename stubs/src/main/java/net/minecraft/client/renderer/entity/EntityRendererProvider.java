// Stand-in (skeleton, to be filled): net.minecraft.client.renderer.entity.EntityRendererProvider.
package net.minecraft.client.renderer.entity;

public class EntityRendererProvider {
    public static class Context {}
}
