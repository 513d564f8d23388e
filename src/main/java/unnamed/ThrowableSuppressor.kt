/*
 * Attaches a suppressed exception to a cause through Throwable.addSuppressed, found by reflection.
 * The holder object looks the method up once, on first use.
 */
package unnamed

import java.lang.reflect.Method

open class ThrowableSuppressor {
    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        // When no matching method was found, the call does nothing.
        AddSuppressedMethodHolder.addSuppressedMethod?.invoke(cause, exception)
    }

    private object AddSuppressedMethodHolder {
        val addSuppressedMethod: Method? = Throwable::class.java.methods.firstOrNull { method ->
            method.name == "addSuppressed" && method.parameterTypes?.singleOrNull() == Throwable::class.java
        }
    }
}
