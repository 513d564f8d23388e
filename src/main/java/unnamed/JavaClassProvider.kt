/*
 * Declares a ClassContainer that exposes its Java Class, which toJavaObjectType reads by casting.
 */
package unnamed

interface JavaClassProvider : ClassContainer {
    val javaClass: Class<*>
}
