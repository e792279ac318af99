// Stand-in (skeleton, to be filled): software.bernie.geckolib.constant.DataTickets.
package software.bernie.geckolib.constant;

public class DataTickets {
}
