/*
 * Stand-in for the language workbench's collections runtime: its own linked list, which is a plain
 * java.util list.
 */
package jetbrains.mps.internal.collections.runtime.backports;

public class LinkedList<T> extends java.util.LinkedList<T> {
}
