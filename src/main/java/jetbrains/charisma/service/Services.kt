/*
 * Top-level accessors: userProfileService is fetched from ServiceLocator on every read, while
 * issueAssignee and markupRenderFactory are built once, when the file's class initializes.
 */
@file:JvmName("ServicesKt")

package jetbrains.charisma.service

import jetbrains.charisma.customfields.simple.common.PrototypeRef
import jetbrains.springframework.configuration.runtime.ServiceLocator

val userProfileService: UserProfileService
    get() = ServiceLocator.getBean("userProfileService") as UserProfileService

/** The "Assignee" custom field. */
val issueAssignee = PrototypeRef("Assignee")

val markupRenderFactory = MarkupRenderFactory()
