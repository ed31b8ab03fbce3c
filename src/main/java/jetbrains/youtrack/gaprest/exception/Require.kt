package jetbrains.youtrack.gaprest.exception

import javax.ws.rs.BadRequestException
import jetbrains.youtrack.gaprest.filters.gapRequest
import kotlin.reflect.KProperty

/**
 * Fails the current request with 400 when it does not supply the named field.
 */
fun require(property: KProperty<*>) {
    // Outside a request gapRequest is null, so the field counts as missing there too.
    if (gapRequest?.getParameter(property.name) == null) {
        throw BadRequestException("Field '${property.name}' is required")
    }
}
