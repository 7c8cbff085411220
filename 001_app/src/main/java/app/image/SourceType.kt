package app.image

@JvmInline
value class SourceType constructor(val sourceType: Int) {
    /**
     * The named constants cover 1 to 6, but any other Int can still be wrapped.
     */
    companion object {
        val ONE = SourceType(1)
        val TWO = SourceType(2)
        val THREE = SourceType(3)
        val FOUR = SourceType(4)
        val FIVE = SourceType(5)
        val SIX = SourceType(6)
    }
}
