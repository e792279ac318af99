// Stand-in (skeleton, to be filled): software.bernie.geckolib.model.data.EntityModelData.
package software.bernie.geckolib.model.data;

public class EntityModelData {
}
