// Stand-in for the outside library fr.aquasys (daeau data type model), written from its callers.
package fr.aquasys.daeau.station.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

case class DataType(id: Int, name: Option[String], unit: Option[String], razThreshold: Option[Double], monitoringChronicle: Option[Boolean])

object DataType {
  val parser: RowParser[DataType] = (get[Int]("id") ~ get[Option[String]]("nom") ~ get[Option[String]]("unite") ~
    get[Option[Double]]("seuilraz") ~ get[Option[Boolean]]("suivichronique")).map {
    case id ~ name ~ unit ~ raz ~ monitoring => DataType(id, name, unit, raz, monitoring)
  }
}
