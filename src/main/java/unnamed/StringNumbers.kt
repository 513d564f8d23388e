/*
 * Parses a string as an Int in the given radix and returns null instead of failing. An optional
 * sign is accepted, the value is built in negative space, and overflow is rejected digit by digit.
 */
package unnamed

public fun String.toIntOrNull(): Int? = this.toIntOrNull(10)

public fun String.toIntOrNull(radix: Int): Int? {
    CharDigits.checkRadix(radix)

    val length = this.length

    if (length == 0) return null

    var start: Int
    var isNegative: Boolean
    var limit: Int

    val firstChar = this[0]

    // Characters at or above '0' go straight to digit parsing. Lower characters include the signs
    // '+' and '-'.
    if (firstChar.compareTo('0') >= 0) {
        start = 0
        isNegative = false
        limit = -2147483647
    } else if (length == 1) {
        // A sign with no digits after it is not a number.
        return null
    } else {
        start = 1

        when (firstChar) {
            '-' -> {
                isNegative = true
                limit = Int.MIN_VALUE
            }
            '+' -> {
                isNegative = false
                limit = -2147483647
            }
            else -> return null
        }
    }

    // Fast-path threshold. The first time the result drops below it, it is replaced by limit /
    // radix, and any later drop below that value means overflow.
    var limitBeforeMul = -59652323
    var result = 0

    while (start < length) {
        val digit = CharDigits.digitOf(this[start], radix)

        if (digit < 0) {
            return null
        }

        if (result < limitBeforeMul) {
            if (limitBeforeMul == -59652323) {
                limitBeforeMul = limit / radix

                if (result < limitBeforeMul) {
                    return null
                }
            } else {
                return null
            }
        }

        val resultBeforeMul = result * radix

        // Final overflow check. For "2147483648", -2147483640 is less than -2147483647 + 8, so the
        // result is null. For "2147483647", the values are equal and parsing succeeds.
        if (resultBeforeMul < limit + digit) {
            return null
        }

        result = resultBeforeMul - digit
        ++start
    }

    // Digits were subtracted, so a positive result is the negation of the accumulated value, and
    // Int.MIN_VALUE needs no negation.
    return if (isNegative) result else -result
}
