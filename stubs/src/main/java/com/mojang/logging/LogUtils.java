// Stand-in (skeleton, to be filled): com.mojang.logging.LogUtils.
package com.mojang.logging;

public class LogUtils {
}
