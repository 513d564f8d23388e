/*
 * Orders PSessions by message creation time, oldest first; a null time sorts first, and a
 * non-PSession argument fails the cast.
 */
package com.belberix.conversations

import com.belberix.App

class TimeComparator<T> : Comparator<T> {

    override fun compare(o1: T, o2: T): Int {
        var date1: Long? = (o1 as App.PSession)?.message?.createdTime
        var date2: Long? = (o2 as App.PSession)?.message?.createdTime
        return compareValues(date1, date2)
    }
}
