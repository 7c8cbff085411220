/*
 * Marker type for the one-shot effects a view model emits to its host.
 */
package app.mvi

interface UiEvent
