@file:JvmName("LinksKt")

package jetbrains.charisma.links

import jetbrains.youtrack.api.parser.IField

/** The search field of a link role (searching by links is not part of this program). */
fun findLinkFilterField(roleName: String): IField? = null
