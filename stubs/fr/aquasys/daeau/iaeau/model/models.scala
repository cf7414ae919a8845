// Stand-in for the outside library fr.aquasys (daeau IAEau prediction models), written from its callers.
package fr.aquasys.daeau.iaeau.model

import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.{Json, OFormat, OWrites}

case class IAEauModel(idModel: Int, name: Option[String], typeModel: Option[String], horizon: Option[Int], status: Option[Int])

object IAEauModel {
  implicit val format: OFormat[IAEauModel] = Json.format[IAEauModel]
}

case class PredMeasure(date: DateTime, value: Option[Double], simulationDate: DateTime, idModel: Option[Int], source: String,
                       horizon: Option[Int])

object PredMeasure {
  implicit val writes: OWrites[PredMeasure] = Json.writes[PredMeasure]
}

case class PredStat(typeId: Int, idModel: Option[Int], source: String, maxSimulationDate: DateTime)

object PredStat {
  implicit val writes: OWrites[PredStat] = Json.writes[PredStat]
}

case class PredPerf(perfName: String, perfValue: Option[Double])

object PredPerf {
  implicit val writes: OWrites[PredPerf] = Json.writes[PredPerf]
}
