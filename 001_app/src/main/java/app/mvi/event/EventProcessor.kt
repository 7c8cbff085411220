package app.mvi.event

/**
 * An interface for processing events in an MVI pattern.
 * */
interface EventProcessor<in EVENT : MviEvent> {

    /**
     * process event that come from any model of data
     * */
    fun process(event: EVENT)
}
