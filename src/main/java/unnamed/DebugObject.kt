package unnamed

import java.lang.reflect.Modifier

/**
 * Readable dump of an object for logs and the developer console: class name and every instance
 * field up the class chain, e.g. "TextPacket{text=hi, sequenceId=3}". Project objects inside it
 * are dumped the same way; other values use their own toString.
 */
object DebugObject {
    @JvmStatic
    fun toDebugString(obj: Any?): String {
        return toDebugString(obj, 0)
    }

    private fun toDebugString(obj: Any?, depth: Int): String {
        if (obj == null) return "null"
        when (obj) {
            is Array<*> -> return obj.joinToString(", ", "[", "]") { toDebugString(it, depth + 1) }
            is ByteArray -> return obj.contentToString()
            is IntArray -> return obj.contentToString()
            is LongArray -> return obj.contentToString()
            is Collection<*> -> return obj.joinToString(", ", "[", "]") { toDebugString(it, depth + 1) }
        }
        val type = obj.javaClass
        // Only the project's own classes are opened up (they have no toString of their own); a
        // nesting deeper than 8 falls back to toString so a cycle cannot recurse forever.
        val name = type.name
        if (depth > 8 || !(name.startsWith("unnamed.") || name.startsWith("plato.") || name.startsWith("com.belberix."))
                || type.isEnum || hasOwnToString(type)) {
            return obj.toString()
        }
        val sb = StringBuilder(type.simpleName).append('{')
        var first = true
        var c: Class<*>? = type
        while (c != null && c != Any::class.java) {
            for (field in c.declaredFields) {
                if (Modifier.isStatic(field.modifiers) || field.isSynthetic) continue
                field.isAccessible = true
                if (!first) sb.append(", ")
                sb.append(field.name).append('=').append(toDebugString(field.get(obj), depth + 1))
                first = false
            }
            c = c.superclass
        }
        return sb.append('}').toString()
    }

    private fun hasOwnToString(type: Class<*>): Boolean {
        return try {
            type.getMethod("toString").declaringClass != Any::class.java
        } catch (e: NoSuchMethodException) {
            false
        }
    }
}
