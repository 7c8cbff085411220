/*
 * Wraps an Int without boxing and defines six constants holding the values 1 to 6.
 */
package app.image

@JvmInline
value class SourceType constructor(val sourceType: Int) {
    companion object {
        val KIND_1 = SourceType(1)
        val KIND_2 = SourceType(2)
        val KIND_3 = SourceType(3)
        val KIND_4 = SourceType(4)
        val KIND_5 = SourceType(5)
        val KIND_6 = SourceType(6)
    }
}
