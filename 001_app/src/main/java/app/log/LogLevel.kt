/*
 * Function values wrapping LevelName and LevelAtLeast, used by Logger when filtering and
 * formatting.
 */
package app.log

val levelNames: (Int) -> String =
    LevelName::levelName

val levelAtLeast: (Int, Int) -> Boolean =
    LevelAtLeast::isAtLeast
