/*
 * Defines fixed search fields that only name issue attributes. PredefinedField reports its name as
 * its presentation and as its single alias, along with its ordinal and whether it is multi-valued,
 * while its three query methods accept nothing, filter to nothing and match no issue.
 * PredefinedFields publishes thirteen of them as Spring beans. A FilterField wrapped around one
 * takes its id from that presentation, so the field named "resolved date" has the id "resolved
 * date".
 */
package jetbrains.charisma.keyword

import jetbrains.charisma.smartui.keyword.BaseField
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.FieldAlias
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

/**
 * A field of the issue itself (summary, project, tags…) as named in the search language; searching
 * by it is not part of this program, so it accepts and matches nothing.
 */
class PredefinedField(private val name: String, private val multiValue: Boolean, private val ordinal: Int) : BaseField() {
    override fun getPresentation(): String = name
    /**
     * The alias reuses the presentation name, so the field is known to the search language by
     * exactly that one name.
     */
    override fun getAliases(): Iterable<FieldAlias> = listOf(FieldAlias(0, name, FieldAlias.NONE))
    /**
     * No tree keys: nothing sits below these fields.
     */
    override fun getTreeKeys(): Iterable<String> = emptyList()
    override fun getOrdinal(): Int = ordinal
    override fun isMultivalue(): Boolean = multiValue
    override fun acceptsFieldValue(context: IContext?, activity: IContext.Activity?, projects: Collection<Entity>?, value: IFieldValue<*>?): Boolean = false
    override fun filter(value: IFieldValue<*>?, context: IContext?, me: Entity?): Iterable<Entity> = emptyList()
    override fun matchesIssue(issue: Entity?, value: IFieldValue<*>?, context: IContext?, me: Entity?): Boolean = false
}

/** The predefined fields, as beans "predefinedField<Name>". */
@Configuration
open class PredefinedFields {
    /**
     * The ordinals run 1 to 13 in declaration order. The bean name comes from the method and can
     * differ from the presentation: predefinedFieldVotedBy presents as "voter".
     */
    @Bean open fun predefinedFieldSummary(): IField = PredefinedField("summary", false, 1)
    @Bean open fun predefinedFieldDescription(): IField = PredefinedField("description", false, 2)
    @Bean open fun predefinedFieldProject(): IField = PredefinedField("project", false, 3)
    @Bean open fun predefinedFieldCreated(): IField = PredefinedField("created", false, 4)
    @Bean open fun predefinedFieldResolved(): IField = PredefinedField("resolved date", false, 5)
    @Bean open fun predefinedFieldVisibleTo(): IField = PredefinedField("visible to", false, 6)
    /**
     * Only tag, voter, comments and attachments are multi-valued.
     */
    @Bean open fun predefinedFieldTag(): IField = PredefinedField("tag", true, 7)
    @Bean open fun predefinedFieldVotes(): IField = PredefinedField("votes", false, 8)
    @Bean open fun predefinedFieldVotedBy(): IField = PredefinedField("voter", true, 9)
    @Bean open fun predefinedFieldComments(): IField = PredefinedField("comments", true, 10)
    @Bean open fun predefinedFieldCommentText(): IField = PredefinedField("comment text", false, 11)
    @Bean open fun predefinedFieldAttachments(): IField = PredefinedField("attachments", true, 12)
    @Bean open fun predefinedFieldAttachmentName(): IField = PredefinedField("attachment name", false, 13)
}
