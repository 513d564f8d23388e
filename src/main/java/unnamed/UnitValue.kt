package unnamed

/** UnitValue is kotlin.Unit under the name the decompiled callers give it. */
typealias UnitValue = Unit
