// Stand-in (skeleton, to be filled): com.mojang.authlib.properties.Property.
package com.mojang.authlib.properties;

public class Property<T> {
}
