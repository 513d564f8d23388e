/*
 * Wraps a native factorizer, whose library loads on first use of the object. factorizeProduct
 * always requests multithreaded, quiet, 25-round Miller–Rabin runs, and getFactors splits the
 * separator-joined output into BigIntegers, duplicating a lone factor into a pair.
 */
package com.belberix.utils

import com.belberix.App

import java.math.BigInteger

import unnamed.NativeLibraryLoader

object PrimeFactorize {
  init {
    NativeLibraryLoader.loadLibrary(App.context, "factorize")
  }

  private external fun factorize(product: String, multithread: Boolean, millerRabinRounds: Int, verbose: Boolean): String

  private external fun separator(): String

  fun factorizeProduct(product: String): String {
    return factorize(product, true, 25, false)
  }

  fun getFactors(n: BigInteger): List<BigInteger> {
    val factors =  factorizeProduct(n.toString()).split(separator()).map { BigInteger(it) }
    return if (factors.size == 1) listOf(factors[0], factors[0]) else factors
  }
}
