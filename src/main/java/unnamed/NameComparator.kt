/*
 * Orders individuals by name, with null names first and then natural String order, which is
 * case-sensitive.
 */
package unnamed

import com.belberix.addressee.Individual

class NameComparator<T: Individual> : Comparator<T> {
    override fun compare(left: T, right: T) = nullsFirst(naturalOrder<String>()).compare(left.name, right.name)
}
