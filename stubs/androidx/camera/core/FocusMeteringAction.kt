// Stands in for CameraX's androidx.camera.core.FocusMeteringAction (CameraX is not served): the
// points to focus and meter on.
package androidx.camera.core

class FocusMeteringAction private constructor(val meteringPoints: List<MeteringPoint>) {

    class Builder(point: MeteringPoint) {
        private val points = arrayListOf(point)

        fun build(): FocusMeteringAction = FocusMeteringAction(points.toList())
    }
}
