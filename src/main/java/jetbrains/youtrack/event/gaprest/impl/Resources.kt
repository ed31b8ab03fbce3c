/*
 * Collects a parameter's values from the current request into a set, or null.
 */
package jetbrains.youtrack.event.gaprest.impl

import jetbrains.youtrack.gaprest.filters.gapRequest

internal fun getRequestedParams(name: String): Set<String>? =
        gapRequest?.getParameterValues(name)?.let { setOf(*it)}
