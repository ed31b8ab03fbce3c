// Stand-in for the maker's typed-persistence layer: entity["property"] reads a property.
package jetbrains.xodus.lang

import jetbrains.exodus.entitystore.Entity

operator fun Entity.get(propertyName: String): Comparable<*>? = getProperty(propertyName)
