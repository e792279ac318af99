// Stand-in for GeckoLib's DataTickets: typed keys for per-frame render data.
package software.bernie.geckolib.constant;

import software.bernie.geckolib.model.data.EntityModelData;

public final class DataTickets {
    public static final DataTicket<EntityModelData> ENTITY_MODEL_DATA = new DataTicket<>("entity_model_data");

    private DataTickets() {}

    public record DataTicket<D>(String id) {}
}
