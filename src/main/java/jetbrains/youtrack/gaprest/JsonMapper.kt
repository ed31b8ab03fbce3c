/*
 * Gives the JAX-RS runtime a single ObjectMapper, built once, for every type it asks about. The
 * mapper reads both Jackson and JAXB annotations. It registers serializers for entities and event
 * categories and hides EventMerge through a mix-in.
 */
package jetbrains.youtrack.gaprest

import com.fasterxml.jackson.annotation.JsonIgnoreType
import com.fasterxml.jackson.databind.AnnotationIntrospector
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.ser.std.StdSerializer
import com.fasterxml.jackson.databind.ser.std.ToStringSerializerBase
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationIntrospector
import javax.ws.rs.ext.ContextResolver
import javax.ws.rs.ext.Provider
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.events.EventMerge

/**
 * The JSON form of the REST answers: Jackson and JAXB annotations both count; a store entity
 * met among the values is written as its id string; an event category as {"id", "name"}; event
 * merges (internal objects that resource objects may keep) are left out.
 */
@Provider
class JsonMapperProvider : ContextResolver<ObjectMapper> {

    @JsonIgnoreType
    private class Ignored

    private class EntityIdSerializer : ToStringSerializerBase(Entity::class.java) {
        /**
         * Writes the entity's id string instead of walking its properties.
         */
        override fun valueToString(value: Any): String = (value as Entity).toIdString()
    }

    private class CategorySerializer : StdSerializer<EventCategory>(EventCategory::class.java) {
        override fun serialize(value: EventCategory, gen: JsonGenerator, provider: SerializerProvider) {
            gen.writeStartObject()
            gen.writeStringField("id", value.id)
            gen.writeStringField("name", value.name)
            gen.writeEndObject()
        }
    }

    private val mapper: ObjectMapper = ObjectMapper().apply {
        // Jackson annotations form the primary introspector, so they win wherever both kinds of
        // annotation set the same thing.
        setAnnotationIntrospector(AnnotationIntrospector.pair(JacksonAnnotationIntrospector(), JaxbAnnotationIntrospector(typeFactory)))
        registerModule(SimpleModule()
                .addSerializer(Entity::class.java, EntityIdSerializer())
                .addSerializer(EventCategory::class.java, CategorySerializer()))
        addMixIn(EventMerge::class.java, Ignored::class.java)
        // Without this, a type with no serializable properties would make serialization throw;
        // with it, such a type is written as {}.
        disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
    }

    /**
     * The type argument is ignored, so every class, and a null type, gets the same mapper.
     */
    override fun getContext(type: Class<*>?): ObjectMapper = mapper
}
