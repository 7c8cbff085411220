package app.result

/** What a started activity hands back: its result Intent, or a failure when it was cancelled. */
typealias ActivityResult<T> = Result<T>
