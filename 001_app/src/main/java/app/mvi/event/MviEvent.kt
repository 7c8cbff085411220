/*
 * Marker type for events sent to an EventProcessor through a StateCollector.
 */
package app.mvi.event

interface MviEvent
