// Stand-in for GeckoLib's GeoBone: a named bone with its current rotation.
package software.bernie.geckolib.cache.object;

/**
 * Holds only a name, rotations and a hidden flag; GeckoLib's bone also has children, pivot,
 * position and scale.
 */
public class GeoBone {
    private final String name;
    private float rotX, rotY, rotZ;
    private boolean hidden;

    public GeoBone(String name) { this.name = name; }

    public String getName() { return name; }
    public float getRotX() { return rotX; }
    public float getRotY() { return rotY; }
    public float getRotZ() { return rotZ; }
    public void setRotX(float r) { rotX = r; }
    public void setRotY(float r) { rotY = r; }
    public void setRotZ(float r) { rotZ = r; }
    public boolean isHidden() { return hidden; }
    public void setHidden(boolean hidden) { this.hidden = hidden; }
}
