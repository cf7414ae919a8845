// Stand-in for the outside library fr.aquasys (daeau IAEau prediction models), written from its callers.
package fr.aquasys.daeau.iaeau.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.{Json, OFormat, OWrites}

case class IAEauModel(idModel: Int, name: Option[String], typeModel: Option[String], horizon: Option[Int], status: Option[Int])

object IAEauModel {
  implicit val format: OFormat[IAEauModel] = Json.format[IAEauModel]
  val parser: RowParser[IAEauModel] = (get[Int]("idmodele") ~ get[Option[String]]("nom") ~ get[Option[String]]("typemodele") ~
    get[Option[Int]]("horizon") ~ get[Option[Int]]("statut")).map {
    case id ~ name ~ typeModel ~ horizon ~ status => IAEauModel(id, name, typeModel, horizon, status)
  }
}

case class PredMeasure(date: DateTime, value: Option[Double], simulationDate: DateTime, idModel: Option[Int], source: String,
                       horizon: Option[Int])

object PredMeasure {
  implicit val writes: OWrites[PredMeasure] = Json.writes[PredMeasure]
  val parser: RowParser[PredMeasure] = (get[DateTime]("datemesure") ~ get[Option[Double]]("valeur") ~ get[DateTime]("datesimulation") ~
    get[Option[Int]]("idmodele") ~ get[String]("source") ~ get[Option[Int]]("horizon")).map {
    case date ~ value ~ simulationDate ~ idModel ~ source ~ horizon => PredMeasure(date, value, simulationDate, idModel, source, horizon)
  }
}

case class PredStat(typeId: Int, idModel: Option[Int], source: String, maxSimulationDate: DateTime)

object PredStat {
  implicit val writes: OWrites[PredStat] = Json.writes[PredStat]
  val parser: RowParser[PredStat] = (get[Int]("typedonnee") ~ get[Option[Int]]("idmodele") ~ get[String]("source") ~
    get[DateTime]("maxdate")).map { case typeId ~ idModel ~ source ~ date => PredStat(typeId, idModel, source, date) }
}

case class PredPerf(perfName: String, perfValue: Option[Double])

object PredPerf {
  implicit val writes: OWrites[PredPerf] = Json.writes[PredPerf]
  val parser: RowParser[PredPerf] = (get[String]("nom") ~ get[Option[Double]]("valeur")).map { case name ~ value => PredPerf(name, value) }
}
