// Stand-in for FML's ObfuscationReflectionHelper: finds a declared field by name and makes it accessible.
package net.neoforged.fml.util;

import java.lang.reflect.Field;

public class ObfuscationReflectionHelper {
    public static <T> Field findField(Class<? super T> clazz, String fieldName) {
        try {
            Field f = clazz.getDeclaredField(fieldName);
            f.setAccessible(true);
            return f;
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new UnableToFindFieldException(e);
        }
    }

    public static class UnableToFindFieldException extends RuntimeException {
        public UnableToFindFieldException(Exception e) { super(e); }
    }
}
