// Stand-in (skeleton, to be filled): software.bernie.geckolib.util.GeckoLibUtil.
package software.bernie.geckolib.util;

public class GeckoLibUtil {
}
