/*
 * Serializes the synchronized wrappers from Collections by mapping each wrapper's exact runtime
 * class to a SynchronizedCollection constant. write stores the constant's ordinal and then a plain
 * copy of the contents, taken under the wrapper's lock. read looks the constant up by ordinal and
 * wraps the restored contents again, and copy follows the same path without a stream.
 * registerSerializers binds one shared instance to the seven wrapper classes.
 */
package com.garletia.mule.runtime.module.serialization.kryo.internal.serializers;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Kryo serializer for the synchronized wrappers created by {@link Collections}. The wrapper kind is written as an ordinal,
 * followed by a plain copy of the wrapped collection taken while holding the wrapper's lock.
 */
public class MuleSynchronizedCollectionsSerializer extends Serializer<Object> {

  /**
   * Each constant holds the wrapper class it handles, taken from a sample wrapper, plus how to
   * unwrap it into a plain collection and how to wrap one back. Ordinals go into the stream, so
   * reordering, inserting or removing constants changes how stored data is read.
   */
  private enum SynchronizedCollection {
    /**
     * The sample contents exist only to obtain the wrapper class, which every plain
     * synchronizedCollection result shares.
     */
    COLLECTION(Collections.synchronizedCollection(Arrays.asList("")).getClass()) {

      @Override
      public Object getCollection(Object toSerialize) {
        return new ArrayList<>((Collection<?>) toSerialize);
      }

      @Override
      public Object create(final Object sourceCollection) {
        return Collections.synchronizedCollection((Collection) sourceCollection);
      }
    },
    /**
     * synchronizedList returns a different wrapper class for RandomAccess lists such as ArrayList
     * than for others such as LinkedList, which is why this constant and LIST both exist.
     */
    RANDOM_ACCESS_LIST(Collections.synchronizedList(new ArrayList<>()).getClass()) {

      @Override
      public Object getCollection(Object toSerialize) {
        // Building the copy iterates the wrapper, which is why getCollectionUnderLock holds the
        // wrapper's monitor around every getCollection call.
        return new ArrayList<>((List<?>) toSerialize);
      }

      @Override
      public Object create(final Object sourceCollection) {
        return Collections.synchronizedList((List) sourceCollection);
      }
    },
    LIST(Collections.synchronizedList(new LinkedList<>()).getClass()) {

      @Override
      public Object getCollection(Object toSerialize) {
        return new LinkedList<>((List<?>) toSerialize);
      }

      @Override
      public Object create(final Object sourceCollection) {
        return Collections.synchronizedList((List) sourceCollection);
      }
    },
    /**
     * Any backing set, such as a LinkedHashSet, comes back as a HashSet, so its iteration order is
     * not kept.
     */
    SET(Collections.synchronizedSet(new HashSet<>()).getClass()) {

      @Override
      public Object getCollection(Object toSerialize) {
        return new HashSet<>((Set<?>) toSerialize);
      }

      @Override
      public Object create(final Object sourceCollection) {
        return Collections.synchronizedSet((Set) sourceCollection);
      }
    },
    SORTED_SET(Collections.synchronizedSortedSet(new TreeSet<>()).getClass()) {

      @Override
      public Object getCollection(Object toSerialize) {
        // The TreeSet constructor that takes a SortedSet keeps the source comparator, so ordering
        // survives the copy.
        return new TreeSet<>((SortedSet<?>) toSerialize);
      }

      @Override
      public Object create(final Object sourceCollection) {
        return Collections.synchronizedSortedSet((SortedSet) sourceCollection);
      }
    },
    MAP(Collections.synchronizedMap(new HashMap<>()).getClass()) {

      @Override
      public Object getCollection(Object toSerialize) {
        // Any backing map comes back as a HashMap, so its iteration order is not kept.
        return new HashMap<>((Map<?, ?>) toSerialize);
      }

      @Override
      public Object create(final Object sourceCollection) {
        return Collections.synchronizedMap((Map) sourceCollection);
      }
    },
    SORTED_MAP(Collections.synchronizedSortedMap(new TreeMap<>()).getClass()) {

      @Override
      public Object getCollection(Object toSerialize) {
        // The TreeMap constructor that takes a SortedMap keeps the source comparator.
        return new TreeMap<>((SortedMap<?, ?>) toSerialize);
      }

      @Override
      public Object create(final Object sourceCollection) {
        return Collections.synchronizedSortedMap((SortedMap) sourceCollection);
      }
    };

    /**
     * This is the exact wrapper class; valueOfType compares it with equals, so subclasses do not
     * match.
     */
    private final Class<?> type;

    SynchronizedCollection(final Class<?> type) {
      this.type = type;
    }

    /**
     * The argument is the restored or copied plain collection. A value of the wrong kind fails the
     * cast with ClassCastException.
     */
    public abstract Object create(Object sourceCollection);

    public abstract Object getCollection(Object toSerialize);

    /**
     * These wrappers lock on themselves by default. Holding that monitor stops concurrent changes
     * while the plain copy iterates. The caller's stream write or deep copy happens after the lock
     * is released.
     */
    Object getCollectionUnderLock(final Object wrapper) {
      synchronized (wrapper) {
        return getCollection(wrapper);
      }
    }

    /**
     * This is a linear search over the seven constants by exact class; any other class ends in
     * IllegalArgumentException.
     */
    static SynchronizedCollection valueOfType(final Class<?> type) {
      for (SynchronizedCollection item : values()) {
        if (item.type.equals(type)) {
          return item;
        }
      }

      throw new IllegalArgumentException("The type " + type + " is not supported.");
    }
  }

  @Override
  public Object read(final Kryo kryo, final Input input, final Class<Object> clazz) {
    // The ordinal is read with the same positive-optimized flag that write uses. A value outside 0
    // to 6 throws ArrayIndexOutOfBoundsException.
    int ordinal = input.readInt(true);
    SynchronizedCollection collection = SynchronizedCollection.values()[ordinal];
    // The contents carry their class, so they come back as the type getCollection produced, for
    // example a LinkedList for LIST.
    return collection.create(kryo.readClassAndObject(input));
  }

  @Override
  public void write(final Kryo kryo, final Output output, final Object object) {
    try {
      // Runtime exceptions such as the IllegalArgumentException from valueOfType pass through
      // unchanged; any checked exception is wrapped in a RuntimeException.
      SynchronizedCollection collection = SynchronizedCollection.valueOfType(object.getClass());
      output.writeInt(collection.ordinal(), true);
      // The lock is held only while the snapshot is taken, so changes made to the wrapper after
      // that point do not affect what is written.
      kryo.writeClassAndObject(output, collection.getCollectionUnderLock(object));
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public Object copy(final Kryo kryo, final Object original) {
    try {
      SynchronizedCollection collection = SynchronizedCollection.valueOfType(original.getClass());
      // The plain copy, taken under the wrapper's lock as in write, is deep-copied by Kryo and then
      // wrapped again.
      return collection.create(kryo.copy(collection.getCollectionUnderLock(original)));
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * One serializer instance serves every wrapper class, since it keeps no per-object state.
   */
  public static void registerSerializers(final Kryo kryo) {
    MuleSynchronizedCollectionsSerializer serializer = new MuleSynchronizedCollectionsSerializer();
    for (SynchronizedCollection item : SynchronizedCollection.values()) {
      kryo.register(item.type, serializer);
    }
  }
}
