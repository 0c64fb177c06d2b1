package com.caltemex.shared.utils;

import com.caltemex.shared.CyConst;

import java.util.Collection;

/**
 * Utility methods for working with Java objects.
 */
public final class CyObjectUtils {

    /**
     * A prime number used to multiply hash codes of objects to produce a new
     * hash code. This number is agnostic to the object(s) for which the hash
     * code is calculated.
     */
    @CyConst
    private static final int HASH_PRIME = 31;

    /**
     * Hides the default constructor.
     * @throws CyUtilityCtorException Always, since this class must not be instantiated.
     */
    private CyObjectUtils() throws CyUtilityCtorException {
        throw new CyUtilityCtorException();
    }

    /**
     * Determines whether two objects are equal to one another, allowing either of them to be null.
     * @param obj1 First object, which may be null.
     * @param obj2 Second object, which may be null.
     * @return True if obj1 equals obj2, or both are null. Otherwise false.
     */
    public static boolean areEqual(Object obj1, Object obj2) {
        // obj1's equals decides the result, so an asymmetric equals can give different answers
        // depending on argument order.
        return (obj1 == null) ? (obj2 == null) : obj1.equals(obj2);
    }

    /**
     * Returns a hash code of the given object. If the object is null, the returned hash code is
     * zero. Otherwise, the hash code is the one provided by the object's implementation of hashCode
     * method.
     * @param o Object to obtain hash code of, if not null.
     * @return hash value of the given object. When the object is null, return value is zero.
     */
    public static int getHashCode(Object o) {
        return (o == null) ? 0 : o.hashCode();
    }

    /**
     * Returns a hash code of the given collection.
     * @param items Collection of hashable items to calculate hash of.
     * @param <T> Type which represents each element in the collection.
     * @return Hash code of the collection; otherwise zero if the collection is null.
     */
    public static <T> int getHashCode(Collection<T> items) {
        // A null collection gives 0 and an empty one gives 1, so the two stay distinct.
        int code = 0;
        if (items != null) {
            code = 1;
            for (T item : items) {
                // Multiplying the hash code by an arbitrary prime number reduces hash collisions on
                // all hash codes by spreading out the algorithm's return values.
                code = HASH_PRIME * code + getHashCode(item);
            }
        }

        return code;
    }

    /**
     * Generates a hash code based on the hash codes of a collection of objects.
     * @param objHashCodes The hash codes of the objects to combine.
     * @return a hash code combining the given hash codes.
     */
    public static int generateHashCode(int... objHashCodes) {
        // No arguments give 1. generateHashCode(2, 3) = 31*(31*1+2)+3 = 1026. Overflow wraps
        // without error.
        int result = 1;
        for (int i = 0; i < objHashCodes.length; i++) {
            // Multiplying the hash code by an arbitrary prime number reduces hash collisions on
            // all hash codes by spreading out the algorithm's return values.
            result = HASH_PRIME * result + objHashCodes[i];
        }

        return result;
    }
}
