// Stands in for CameraX's androidx.camera.core.UseCaseGroup (CameraX is not served): use cases
// bound together.
package androidx.camera.core

class UseCaseGroup private constructor(val useCases: List<UseCase>) {

    class Builder {
        private val useCases = ArrayList<UseCase>()

        fun addUseCase(useCase: UseCase): Builder = apply { useCases.add(useCase) }

        fun build(): UseCaseGroup = UseCaseGroup(useCases.toList())
    }
}
