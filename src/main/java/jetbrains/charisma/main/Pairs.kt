package jetbrains.charisma.main

import jetbrains.exodus.core.dataStructures.Pair

/** Destructuring of the store's Pair: `val (first, second) = pair`. */
operator fun <F, S> Pair<F, S>.component1(): F = first

/**
 * Kotlin destructuring calls componentN by position, so the second variable gets second.
 */
operator fun <F, S> Pair<F, S>.component2(): S = second
