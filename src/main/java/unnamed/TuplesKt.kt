package unnamed

/**
 * Creates a [kotlin.Pair] from [a] and [b].
 */
fun <A, B> pairOf(a: A, b: B) = kotlin.Pair(a, b)
