// Stand-in for the outside library fr.aquasys (station type constants), written from its callers.
package fr.aquasys.constants

object StationTypeConstants {
  val TYPE_STATION_PIEZO = "piezometry"
  val ALL = "ALL"
  val FORBIDEN = "FORBIDEN"
}
