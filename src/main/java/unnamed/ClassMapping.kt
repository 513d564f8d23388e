package unnamed

/**
 * Returns a Java [Class] instance corresponding to the given [TypedMarker] instance,
 * with primitive types mapped to their wrapper classes.
 */
fun <T> TypedMarker<T>.toJavaObjectType(): Class<T> {
    // Unchecked cast: a receiver that does not implement JavaClassProvider throws
    // ClassCastException.
    val javaClass = (this as JavaClassProvider).javaClass
    // Non-primitive classes pass through unchanged. A primitive is swapped for its wrapper, e.g.
    // int becomes java.lang.Integer and void becomes java.lang.Void.
    return (javaClass.takeIf { !it.isPrimitive }
            ?: when (javaClass.name) {
                "int" -> Int::class.javaObjectType
                "byte" -> Byte::class.javaObjectType
                "short" -> Short::class.javaObjectType
                "long" -> Long::class.javaObjectType
                "float" -> Float::class.javaObjectType
                "double" -> Double::class.javaObjectType
                "char" -> Char::class.javaObjectType
                "boolean" -> Boolean::class.javaObjectType
                "void" -> Void::class.java
                else -> javaClass
            }) as Class<T>
}
