package app.mvi.event

/**
 * es una interface que permite procesar eventos mediante en un aptron de estructura MVI.
 * */
interface EventProcessor<in EVENT : MviEvent> {

    /**
     * process event that come from any model of data
     * */
    fun process(event: EVENT)
}
