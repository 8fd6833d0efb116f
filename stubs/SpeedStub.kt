package stubs

object SpeedStub {
    fun install() {
    }
}
