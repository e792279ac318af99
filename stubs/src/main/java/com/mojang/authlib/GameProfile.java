// Stand-in (skeleton, to be filled): com.mojang.authlib.GameProfile.
package com.mojang.authlib;

public class GameProfile {
}
