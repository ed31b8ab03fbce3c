// Stand-in for the maker's typed-persistence layer: reading and writing properties and blobs.
// Boolean false is stored as "not set"; get with Boolean.class and a null default gives false.
package com.jetbrains.teamsys.dnq.association;

import jetbrains.exodus.entitystore.Entity;

import java.io.InputStream;

public final class PrimitiveAssociationSemantics {
  private PrimitiveAssociationSemantics() {}

  public static Object get(Entity e, String name, Object nullValue) {
    if (e == null) return nullValue;
    Object v = e.getProperty(name);
    return v == null ? nullValue : v;
  }

  public static Object get(Entity e, String name, Class<?> type, Object nullValue) {
    Object v = get(e, name, nullValue);
    if (v == null && type == Boolean.class) return Boolean.FALSE;
    return v;
  }

  public static Object set(Entity e, String name, Comparable value) {
    if (value == null || Boolean.FALSE.equals(value)) e.deleteProperty(name);
    else e.setProperty(name, value);
    return value;
  }

  public static Object set(Entity e, String name, Comparable value, Class<?> type) {
    return set(e, name, value);
  }

  public static InputStream getBlob(Entity e, String name) {
    return e == null ? null : e.getBlob(name);
  }

  public static String getBlobAsString(Entity e, String name) {
    return e == null ? null : e.getBlobString(name);
  }

  public static void setBlob(Entity e, String name, String value) {
    if (value == null) e.deleteBlob(name);
    else e.setBlobString(name, value);
  }

  public static void setBlob(Entity e, String name, InputStream value) {
    if (value == null) e.deleteBlob(name);
    else e.setBlob(name, value);
  }

  /** The smallest value greater than v (for range queries with an exclusive lower bound). */
  public static Comparable nextGreater(Comparable v, Class<?> type) {
    if (v instanceof Long) return (Long) v + 1;
    if (v instanceof Integer) return (Integer) v + 1;
    if (v instanceof Short) return (short) ((Short) v + 1);
    if (v instanceof Byte) return (byte) ((Byte) v + 1);
    if (v instanceof Double) return Math.nextUp((Double) v);
    if (v instanceof Float) return Math.nextUp((Float) v);
    if (v instanceof String) return v + "\0";
    throw new IllegalArgumentException("No next value for " + v);
  }

  public static Comparable positiveInfinity(Class<?> type) {
    if (type == Long.class) return Long.MAX_VALUE;
    if (type == Integer.class) return Integer.MAX_VALUE;
    if (type == Short.class) return Short.MAX_VALUE;
    if (type == Byte.class) return Byte.MAX_VALUE;
    if (type == Double.class) return Double.POSITIVE_INFINITY;
    if (type == Float.class) return Float.POSITIVE_INFINITY;
    throw new IllegalArgumentException("No infinity for " + type);
  }

  public static Comparable negativeInfinity(Class<?> type) {
    if (type == Long.class) return Long.MIN_VALUE;
    if (type == Integer.class) return Integer.MIN_VALUE;
    if (type == Short.class) return Short.MIN_VALUE;
    if (type == Byte.class) return Byte.MIN_VALUE;
    if (type == Double.class) return Double.NEGATIVE_INFINITY;
    if (type == Float.class) return Float.NEGATIVE_INFINITY;
    throw new IllegalArgumentException("No infinity for " + type);
  }
}
