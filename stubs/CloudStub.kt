package stubs

object CloudStub {
    fun install() {
    }
}
