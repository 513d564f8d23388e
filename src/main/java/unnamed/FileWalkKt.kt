package unnamed

import java.io.File
import kotlin.io.FileWalkDirection

/**
 * Gets a [FileTreeWalk] for visiting this file bottom-up.
 */
fun File.walkBottomUp(): FileTreeWalk = walk(FileWalkDirection.BOTTOM_UP)

/**
 * Gets a [FileTreeWalk] for visiting this file in [direction].
 */
fun File.walk(direction: FileWalkDirection): FileTreeWalk = FileTreeWalk(this, direction)
