// Stand-in for NeoForge's ViewportEvent: the camera's fog, fog colour, angles and field of view, editable by listeners.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.world.level.material.FogType;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class ViewportEvent extends Event {
    private final Camera camera;
    private final double partialTick;

    protected ViewportEvent(Camera camera, double partialTick) {
        this.camera = camera;
        this.partialTick = partialTick;
    }

    public Camera getCamera() { return camera; }

    public double getPartialTick() { return partialTick; }

    /** Cancel to use the near/far distances set here. */
    public static class RenderFog extends ViewportEvent implements ICancellableEvent {
        private final FogRenderer.FogMode mode;
        private final FogType type;
        private float farPlaneDistance, nearPlaneDistance;

        public RenderFog(FogRenderer.FogMode mode, FogType type, Camera camera, float partialTick, float nearPlaneDistance, float farPlaneDistance) {
            super(camera, partialTick);
            this.mode = mode;
            this.type = type;
            this.nearPlaneDistance = nearPlaneDistance;
            this.farPlaneDistance = farPlaneDistance;
        }

        public FogRenderer.FogMode getMode() { return mode; }

        public FogType getType() { return type; }

        public float getFarPlaneDistance() { return farPlaneDistance; }

        public float getNearPlaneDistance() { return nearPlaneDistance; }

        public void setFarPlaneDistance(float distance) { farPlaneDistance = distance; }

        public void setNearPlaneDistance(float distance) { nearPlaneDistance = distance; }
    }

    public static class ComputeFogColor extends ViewportEvent {
        private float red, green, blue;

        public ComputeFogColor(Camera camera, float partialTick, float red, float green, float blue) {
            super(camera, partialTick);
            this.red = red;
            this.green = green;
            this.blue = blue;
        }

        public float getRed() { return red; }

        public float getGreen() { return green; }

        public float getBlue() { return blue; }

        public void setRed(float red) { this.red = red; }

        public void setGreen(float green) { this.green = green; }

        public void setBlue(float blue) { this.blue = blue; }
    }

    public static class ComputeCameraAngles extends ViewportEvent {
        private float roll;

        /**
         * Yaw and pitch are dropped in this stub, unlike NeoForge, whose event lets listeners read
         * and set them alongside roll.
         */
        public ComputeCameraAngles(Camera camera, double partialTick, float yaw, float pitch, float roll) {
            super(camera, partialTick);
            this.roll = roll;
        }

        public float getRoll() { return roll; }

        public void setRoll(float roll) { this.roll = roll; }
    }

    public static class ComputeFov extends ViewportEvent {
        private final boolean usedConfiguredFov;
        private double fov;

        public ComputeFov(Camera camera, double partialTick, double fov, boolean usedConfiguredFov) {
            super(camera, partialTick);
            this.fov = fov;
            this.usedConfiguredFov = usedConfiguredFov;
        }

        public double getFOV() { return fov; }

        public void setFOV(double fov) { this.fov = fov; }

        public boolean usedConfiguredFov() { return usedConfiguredFov; }
    }
}
