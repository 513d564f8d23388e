/*
 * Chooses a reflection factory once, when the object initializes, and routes every call through
 * it. The full implementation is loaded by name; if that class is missing, cannot be instantiated
 * or is not a ReflectionFactory, a plain ReflectionFactory is used instead.
 */
package unnamed

import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Lambda

object KotlinReflection {
	@JvmField
	val factory = try {
		Class.forName("kotlin.reflect.jvm.internal.ReflectionFactoryImpl").newInstance() as ReflectionFactory
	} catch (e: ClassCastException) {
		null
	} catch (e: ClassNotFoundException) {
		null
	} catch (e: InstantiationException) {
		null
	} catch (e: IllegalAccessException) {
		null
	} ?: ReflectionFactory()

	@JvmStatic
	fun createKotlinClass(c: Class<*>) = factory.a(c)

	@JvmStatic
	fun makeFunctionReference(reference: FunctionReference): KFunction {
		// The result of the factory call is ignored, and the same reference object is returned.
		factory.a(reference)
		return reference
	}

	@JvmStatic
	fun renderLambdaToString(lambda: Lambda<*>): String = factory.a(lambda)
}
