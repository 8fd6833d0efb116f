package stubs

object GeoStub {
    fun install() {
    }
}
