/*
 * Encodes and decodes string deltas with a VcDiff coder kept per thread: each thread's ThreadLocal
 * holds a VcDiffReference, which holds its coder only weakly and builds a fresh one once the old
 * one has been collected. Strings go in and out as UTF-8 bytes. Every encode or decode holds the
 * reference's lock, and a collected coder's finalizer closes it under that same lock.
 */
package jetbrains.youtrack.event.persistent

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.nio.charset.Charset
import jetbrains.youtrack.event.compress.VcDiff
import org.springframework.stereotype.Service

@Service("vcDiffCoder")
class VcDiffCoder : IVcDiffCoder {
    private val vcDiffReference: VcDiffReference
        get() = VC_DIFFS.get()

    /**
     * Rebuilds the old value from newValue plus the delta read from input, collecting it in an
     * in-memory buffer that is then read as UTF-8.
     */
    override fun decode(newValue: String, input: InputStream): String {
        val newValueStream = newValue.toInputStream()
        val outputOldValue = ByteArrayOutputStream()

        // Reads the reference once so that the object locked is the same one whose coder is used.
        val vcDiffRef = vcDiffReference
        synchronized(vcDiffRef) { vcDiffRef.get().decode(newValueStream, input, outputOldValue) }

        return toString(outputOldValue)
    }

    /**
     * Writes the delta from oldValue to newValue straight to output and returns whatever the
     * coder's encode reports.
     */
    override fun encode(oldValue: String, newValue: String, output: OutputStream): Boolean {
        val oldValueStream = oldValue.toInputStream()
        val newValueStream = newValue.toInputStream()

        val vcDiffRef = vcDiffReference
        return synchronized(vcDiffRef) { vcDiffRef.get().encode(oldValueStream, newValueStream, output) }
    }

    /**
     * Falls back to the platform default charset if the UTF-8 lookup throws.
     */
    private fun String.toInputStream(): ByteArrayInputStream {
        val bytes = try {
            toByteArray(Charset.forName("UTF-8"))
        } catch (ex: UnsupportedEncodingException) {
            toByteArray()
        }

        return ByteArrayInputStream(bytes)
    }

    private fun toString(stream: ByteArrayOutputStream): String {
        try {
            return stream.toString("UTF-8")
        } catch (ex: UnsupportedEncodingException) {
            return stream.toString()
        }

    }

    // Releases the native coder under the owning reference's lock when collected
    private class CloseableVcDiff(private val ref: VcDiffReference) : VcDiff() {
        protected fun finalize() {
            synchronized(ref) { close() }
        }
    }

    private class VcDiffReference {
        private var ref = WeakReference<CloseableVcDiff>(null)

        /**
         * Because the coder is only weakly held, it can be collected between calls; the next call
         * then builds and records a new one.
         */
        fun get(): VcDiff {
            var result = ref.get()
            if (result == null) {
                result = CloseableVcDiff(this)
                ref = WeakReference(result)
            }

            return result
        }
    }

    companion object {
        /**
         * Gives each thread its own reference on first access, so threads never share a coder.
         */
        private val VC_DIFFS = object : ThreadLocal<VcDiffReference>() {
            override fun initialValue(): VcDiffReference {
                return VcDiffReference()
            }
        }
    }
}
