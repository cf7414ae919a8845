// Stand-in for the outside library fr.aquasys (station types), written from its callers.
package fr.aquasys.utils

object StationTypeUtil {
  val PIEZOMETRY = "piezometry"
  val INSTALLATION = "installation"
  val PRODUCTION = "productionUnit"

  val StationTypeCode: Map[String, Int] = Map(PIEZOMETRY -> 1, INSTALLATION -> 7, PRODUCTION -> 8)
}
