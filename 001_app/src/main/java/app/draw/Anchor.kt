/*
 * Five placement choices: the four sides and the center of an area.
 */
package app.draw

enum class Anchor {
	LEFT,
	RIGHT,
	TOP,
	BOTTOM,
	CENTER;
}
