/*
 * Looks up a public method by name, parameter types and optional return type on each target's
 * runtime class, then calls it. The variants differ on failure: invoke returns null when the
 * method is absent, invokeRequired throws AssertionError, and invokeUnchecked and invokeStrict
 * unwrap the exception the target threw.
 */
package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class ReflectiveMethod<T> {
  public final Class<?> returnType;
  public final String methodName;
  public final Class[] parameterTypes;

  public ReflectiveMethod(
       Class<?> returnType,  String methodName,  Class... parameterTypes) {
    this.returnType = returnType;
    this.methodName = methodName;
    this.parameterTypes = parameterTypes;
  }

  public boolean supports( T object) {
    // object must be non-null, since its runtime class is read.
    return findMethod(object.getClass()) != null;
  }

  public  Object invoke( T object,  Object... arguments)
      throws java.lang.reflect.InvocationTargetException {
     Method method = findMethod(object.getClass());
    if (method == null) {
      // A null result is ambiguous: it also comes back when the method returns null or is void.
      return null;
    }
    try {
      return method.invoke(object, arguments);
    } catch ( IllegalAccessException e) {
      // Ignore; treat it just like not supported
      return null;
    }
  }

   public Object invokeUnchecked( T object,  Object... arguments) {
    try {
     return invoke(object, arguments);
    } catch ( java.lang.reflect.InvocationTargetException e) {
       Throwable exception = e.getTargetException();
      // RuntimeExceptions pass through unchanged; checked exceptions and Errors from the target
      // are wrapped in AssertionError with the original as cause.
      if (exception instanceof RuntimeException) {
        throw (RuntimeException) exception;
      }
       AssertionError error = new AssertionError("Unexpected exception");
      error.initCause( exception);
      throw error;
    }
  }

   public Object invokeStrict( T object,  Object... arguments) {
    try {
      // Same unwrapping as invokeUnchecked, but through invokeRequired, so a missing method
      // surfaces as AssertionError instead of null.
      return invokeRequired(object, arguments);
    } catch ( java.lang.reflect.InvocationTargetException e) {
       Throwable exception = e.getTargetException();
      if (exception instanceof RuntimeException) {
        throw (RuntimeException) exception;
      }
       AssertionError error = new AssertionError("Unexpected exception");
      error.initCause( exception);
      throw error;
    }
  }

   public Object invokeRequired( T object,  Object... arguments)
      throws java.lang.reflect.InvocationTargetException {
     Method method = findMethod(object.getClass());
    if (method == null) {
      throw new AssertionError(
          "Method " + methodName + " not supported for object " + object);
    }
    try {
      return method.invoke(object, arguments);
    } catch ( IllegalAccessException e) {
      // Should not happen; the method should be public, if we find it
       AssertionError error =
          new AssertionError("Unexpectedly could not call: " + method);
      error.initCause( e);
      throw error;
    }
  }

  public final Method findMethod( Class<?> clazz) {
    if (this.methodName != null) {
       Method method = getPublicMethod(clazz, methodName, parameterTypes);
      if (method != null
          && (returnType == null || returnType.isAssignableFrom(method.getReturnType()))) {
        return method;
      }
    }
    return null;
  }

  public static Method getPublicMethod(Class<?> clazz,  String methodName, Class[] parameterTypes) {
    try {
       // Class.getMethod searches public members only, inherited ones included, and throws
       // NoSuchMethodException when nothing matches, which becomes null here.
       Method method = clazz.getMethod(methodName, parameterTypes);
      int modifiers = method.getModifiers();

      if ((modifiers & Modifier.PUBLIC) != 0) {
        return method;
      }
    } catch ( NoSuchMethodException ignored) {
    }
    return null;
  }
}
