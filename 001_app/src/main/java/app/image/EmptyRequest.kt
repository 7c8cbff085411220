/*
 * Holds no data. The default PNG and JPG decoder factories create it.
 */
package app.image

class EmptyRequest
