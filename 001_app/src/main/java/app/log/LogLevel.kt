package app.log

/**
 * Function-typed references so callers can pass or compose them as values.
 */
val levelNames: Function1<Int, String> =
    LevelName::levelName

val levelAtLeast: Function2<Int, Int, Boolean> =
    LevelAtLeast::isAtLeast
