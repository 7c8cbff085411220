package app.draw

/**
 * Maps an index to the two-digit hex string of the byte at that index.
 */
internal class HexByteMapper(private val bytes : ByteArray) : (Int) -> CharSequence by ({ index : Int ->
	(bytes[index].toInt() and 0xff).toString(16).padStart(2, '0')
}) {
	// Returns two lowercase hex digits, e.g. byte -1 gives "ff" and byte 10 gives "0a".
	fun toHex(i : Int) = invoke(i)
}
