/*
 * Returns whether a level is at or above the given minimum.
 */
package app.log

object LevelAtLeast {

    fun isAtLeast(minLevel: Int, level: Int): Boolean =
        level >= minLevel
}
