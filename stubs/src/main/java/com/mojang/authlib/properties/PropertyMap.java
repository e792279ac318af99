// Stand-in (skeleton, to be filled): com.mojang.authlib.properties.PropertyMap.
package com.mojang.authlib.properties;

public class PropertyMap {
}
