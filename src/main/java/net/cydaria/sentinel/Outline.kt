package net.cydaria.sentinel

// A drawn building plan: the JPEG's path and width/height aspect, the sheet width and building
// spans in metres, the lon/lat of the sheet's top-left corner, and the unscaled world size.
data class Outline(
    val path: String, val aspect: Float, val widthM: Float, val buildingWm: Float, val buildingHm: Float,
    val west: Double, val north: Double, val trueWm: Double, val trueHm: Double
)
