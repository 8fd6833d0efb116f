package stubs

object MlabStub {
    fun install() {
    }
}
