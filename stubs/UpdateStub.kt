package stubs

object UpdateStub {
    fun install() {
    }
}
