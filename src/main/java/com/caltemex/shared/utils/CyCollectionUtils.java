package com.caltemex.shared.utils;

import com.caltemex.shared.functional.ICyFunc1;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

/**
 * Utility methods for working with Java collections.
 */
public final class CyCollectionUtils {

    /**
     * Hides the default constructor.
     * @throws CyUtilityCtorException Always, since this class must not be instantiated.
     */
    private CyCollectionUtils() throws CyUtilityCtorException {
        throw new CyUtilityCtorException();
    }

    /**
     * Joins a collection of miscellaneous items into a single String, separated by
     * a provided separator.
     * @param sep The separating string to use between values. The input value must
     *            not be null.
     * @param strs The collection of string values to join. The input value must not
     *             be null.
     * @return The joined string.
     */
    public static String join(@NotNull String sep, @NotNull Collection<?> strs) {
        return CyStringUtils.join(sep, strs);
    }

    /**
     * Adds the given value to a given map against the given key, or appends the
     * given value to a collection at that key in the map if it exists.
     * @param map The map to update.
     * @param key The key to read or add to.
     * @param value The value to add.
     * @param <T> The type of the map key.
     * @param <U> The type of the map value.
     */
    public static <T, U> void addOrAppend(@NotNull Map<T, Collection<U>> map, @NotNull T key, @NotNull U value) {
        // Each new key gets a LinkedList, so duplicates are kept and insertion order is preserved.
        addOrAppend(map, key, value, LinkedList::new);
    }

    /**
     * Adds the given value to a given map against the given key, or appends the
     * given value to a collection at that key in the map if it exists.
     * @param map The map to update.
     * @param key The key to read or add to.
     * @param value The value to add.
     * @param constructor The function to use to construct a new collection if one does not exist at
     *                    the key in the map.
     * @param <T> The type of the map key.
     * @param <U> The type of the map value.
     * @param <V> The type of collection implementation.
     */
    public static <T, U, V extends Collection<U>> void addOrAppend(@NotNull Map<T, V> map, @NotNull T key,
                                                                   @NotNull U value, @NotNull Supplier<V> constructor) {
        // A key mapped to null is treated like a missing key and given a new collection.
        V collection = map.get(key);
        if (collection == null) {
            collection = constructor.get();
            map.put(key, collection);
        }

        collection.add(value);
    }

    /**
     * Adds the given value to a map of maps at the keyOuter key, with the inner
     * key keyInner from a given map keyOuter, or adds the inner map at keyOuter
     * if one does not exist for that key.
     * @param map The map of maps to add to.
     * @param keyOuter The key of the outer map to add the value at.
     * @param keyInner The key of the inner map to read or add to.
     * @param value The value to insert at the given key.
     * @param <T> The type of the outer map key.
     * @param <U> The type of the inner map key.
     * @param <V> The type of the inner map value.
     */
    public static <T, U, V> void addOrPut(@NotNull Map<T, Map<U, V>> map, @NotNull T keyOuter, @NotNull U keyInner, @NotNull V value) {
        // The default inner map is a ConcurrentHashMap, which rejects null keys and values, so
        // keyInner and value must not be null.
        addOrPut(map, keyOuter, keyInner, value, ConcurrentHashMap::new);
    }

    /**
     * Adds the given value to a map of maps at the keyOuter key, with the inner
     * key keyInner from a given map keyOuter, or adds the inner map at keyOuter
     * if one does not exist for that key.
     * @param map The map of maps to add to.
     * @param keyOuter The key of the outer map to add the value at.
     * @param keyInner The key of the inner map to read or add to.
     * @param value The value to insert at the given key.
     * @param constructor The function to use to construct a new inner map if one does not exist at
     *                    the key in the map.
     * @param <T> The type of the outer map key.
     * @param <U> The type of the inner map key.
     * @param <V> The type of the inner map value.
     * @param <W> The type of the inner Map<U,V> implementation.
     */
    public static <T, U, V, W extends Map<U,V>> void addOrPut(@NotNull Map<T, W> map,
            @NotNull T keyOuter, @NotNull U keyInner, @NotNull V value, @NotNull Supplier<W> constructor) {
        // An existing inner map is reused. Other entries under keyOuter are kept, and keyInner
        // replaces any earlier value.
        W innerMap = map.get(keyOuter);
        if (innerMap == null) {
            innerMap = constructor.get();
            map.put(keyOuter, innerMap);
        }

        innerMap.put(keyInner, value);
    }

    /**
     * Searches through the given Collection to find the first
     * element that matches the given predicate, and returns
     * that element, or returns the defaultValue, if one is not found.
     * This method is equivalent to Linq's "FirstOrDefault" method.
     * @param collection The Collection to search through.
     * @param predicate The predicate to use for searching elements
     *      in collection.
     * @param defaultValue The value to return if the first element
     *      that matches the predicate is not found in the collection.
     * @return The found value, or defaultValue if not found.
     */
    public static <T> T firstOrDefault(Collection<T> collection, ICyFunc1<T,Boolean> predicate, T defaultValue) {
        // An empty collection or no match returns defaultValue, which may be null.
        T result = defaultValue;
        boolean conditionSatisfied = false;
        for (T item: collection) {
            // The predicate returns Boolean, so a null result throws when unboxed.
            conditionSatisfied = predicate.run(item);
            if (conditionSatisfied) {
                result = item;
                break;
            }
        }

        return result;
    }

    /**
     * Searches through the given Collection to get all the
     * elements that match the given predicate.
     * This method is equivalent to Linq's "Where" method.
     * @param collection The Collection to search through.
     * @param predicate The Predicate to use for searching, i.e., to
     *      test whether the element  in collection should be included.
     * @return The filtered collection.
     */
    public static <T> Collection<T> where(Collection<T> collection, Predicate<? super T> predicate) {
        // This returns a new list in the input's iteration order, and the input is left unchanged.
        return collection.stream()
                .filter(predicate)
                .collect(Collectors.toList());
    }

    /**
     * Checks whether two collections are equal element by element, i.e., have the same
     * number of items, and each item in the first collection equals the item at the
     * same iteration position in the second collection.
     * @param first First collection.
     * @param second Second Collection.
     * @return True if both collections have the same number of elements and the
     *      elements are pairwise equal in iteration order. Otherwise false.
     */
    public static <T> boolean areEqual(Collection<T> first, Collection<T> second) {
        // Collections of different sizes give false without iterating.
        boolean equal = (first.size() == second.size());
        if (equal) {
            Iterator<T> itor = second.iterator();
            T item;
            // The update clause runs after the body. It compares the item just read from first
            // with the next item from second, and the condition stops at the first mismatch. Items
            // from first must be non-null, because equals is called on them.
            for (Iterator<T> iterator = first.iterator(); equal && iterator.hasNext(); equal &= item.equals(itor.next())) {
                item = iterator.next();
            }
        }

        return equal;
    }

    /**
     * Checks whether two collections contain the same items, regardless of order.
     * In other words, for each object in first collection, there is an equal object
     * in second collection, and vice versa, with the same number of occurrences.
     * @param col0 First collection.
     * @param col1 Second collection.
     * @param <T> Type parameter for elements in the collection.
     * @return True if both collections have the same number of objects which
     *      are deemed equal to objects in both collections. Otherwise false.
     */
    public static <T> boolean haveSameItems(Collection<T> col0, Collection<T> col1) {
        boolean result;
        // Two nulls count as the same. One null against a non-null collection is false.
        if (col0 == null) {
            result = (col1 == null);
        } else if (col0.equals(col1)) {
            result = true;
        } else if (col1 == null || col0.size() != col1.size()) {
            result = false;
        } else {
            // ConcurrentHashMap rejects null keys, so a null element in either collection throws
            // here.
            Map<T, Integer> map = new ConcurrentHashMap<>();
            for (T element : col0) {
                // Occurrences are counted: [a,a,b] gives {a=2, b=1}.
                Integer i = map.getOrDefault(element, 0);
                map.put(element, i + 1);
            }

            for (T element : col1) {
                // An element missing from col0 reads as 0 and is stored as -1, which keeps the map
                // non-empty. For example, col0 [a,a,b] and col1 [a,b,b] leave {a=1, b=-1}, so the
                // result is false.
                Integer i = map.getOrDefault(element, 0);
                if (i == 1) {
                    // A count is removed when it reaches zero, so an empty map means every
                    // occurrence was matched.
                    map.remove(element);
                } else {
                    map.put(element, i - 1);
                }
            }

            result = map.isEmpty();
        }
        return result;
    }

    /**
     * Checks whether two maps have the same keys with equal values at
     * corresponding keys.
     * @param map0 First map.
     * @param map1 Second map.
     * @param <K> Type parameter of map keys in each map.
     * @param <V> Type parameter of map values in each map.
     * @return True if both maps have the same number of entries and every key of
     *      the first map is present in the second with an equal value. Otherwise false.
     */
    public static <K,V> boolean haveSameItems(Map<K,V> map0, Map<K,V> map1) {
        boolean result = true;
        if (map0 == null) {
            result = (map1 == null);
        } else if (map0.equals(map1)) {
            result = true;
        } else if (map1 == null || map0.size() != map1.size()) {
            result = false;
        } else {
            for (Map.Entry<K,V> entry : map0.entrySet()) {
                // containsKey is needed as well, because get cannot tell a key mapped to null from
                // a missing key.
                result &= map1.containsKey(entry.getKey());
                result &= CyObjectUtils.areEqual(entry.getValue(), map1.get(entry.getKey()));
                // The loop stops at the first missing key or unequal value.
                if (!result) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Finds the index in sequential array of items that contains the given item instance.
     * This method will return -1 if the item cannot be found in the array.
     * @param items Items to search.
     * @param item Item to find.
     * @param <T> Type of elements existing in collection.
     * @return Index of target elements instance, starting at 0. A return value of -1 means item is
     *      not contained in items.
     */
    public static <T> int indexOf(T[] items, T item) {
        int result = -1;
        // The loop ends at the first match, so the lowest index wins. A null item matches the
        // first null element.
        for (int i = 0; result < 0 && i < items.length; i++) {
            if (CyObjectUtils.areEqual(items[i], item)) {
                result = i;
            }
        }

        return result;
    }

    /**
     * Loops through the provided set of source items and either adds
     * them if they are not present in the destination map or
     * overwrites any that are already present when replace is true.
     * @param source The source map to get values from.
     * @param dest The destination map to add the source's values to.
     * @param replace True to replace existing values,
     *               false to leave their current value as is.
     * @param <K> The key type in the source and dest maps.
     * @param <V> The value type in the source and dest maps.
     */
    public static <K, V> void addOrReplace(@NotNull Map<K,V> source, @NotNull Map<K,V> dest, boolean replace) {
        for (Map.Entry<K,V> entry : source.entrySet()) {
            if (replace) {
                dest.put(entry.getKey(), entry.getValue());
            } else {
                // putIfAbsent also fills a key currently mapped to null, so such a key is treated
                // as absent.
                dest.putIfAbsent(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Merges the source map into the destination map.
     * For keys that don't exist in the destination map, a new collection is
     * created with the constructor. The source collection's values are then
     * added to the destination collection with its "addAll" method.
     * @param source The source map to merge into the dest map.
     *               Must not be null.
     * @param dest A destination map to copy values from the source map into.
     *             Must not be null.
     * @param constructor A method that creates new collections on-demand.
     * @param <K> The key type in both maps.
     * @param <V> The value type in both maps.
     * @param <C> The collection type for values in both maps.
     */
    public static <K, V, C extends Collection<V>> void merge(@NotNull Map<K,C> source, @NotNull Map<K,C> dest, @NotNull Supplier<C> constructor) {
        for (Map.Entry<K,C> entry : source.entrySet()) {
            // Existing collections in dest are appended to. A new key gets a fresh collection
            // filled with addAll, so dest never holds source's own collection objects.
            C collection = dest.get(entry.getKey());

            if (collection == null) {
                collection = constructor.get();
                dest.put(entry.getKey(), collection);
            }

            collection.addAll(entry.getValue());
        }
    }
}
