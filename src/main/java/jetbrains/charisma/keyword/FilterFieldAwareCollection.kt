package jetbrains.charisma.keyword

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.parser.IField
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

/** All kinds of search fields (the FilterFieldAware beans). */
@Component("filterFieldAwareCollection")
class FilterFieldAwareCollection {
    /**
     * Not required: with no FilterFieldAware beans the list stays empty and every field gets a
     * plain FilterField.
     */
    @Autowired(required = false)
    var awares: List<FilterFieldAware> = emptyList()

    /** The field wrapped by the kind that knows it, else as a plain FilterField. */
    fun wrap(field: IField): FilterField = awares.firstOrNull { it.matches(field) }?.wrap(field) ?: FilterField(field)
}

/**
 * Looked up on every read, so it works only once ServiceLocator has its application context.
 */
val filterFieldAwareCollection: FilterFieldAwareCollection
    get() = ServiceLocator.getBean("filterFieldAwareCollection") as FilterFieldAwareCollection
