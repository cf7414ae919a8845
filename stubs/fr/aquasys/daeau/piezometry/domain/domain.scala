// Stand-in for the outside library fr.aquasys (daeau piezometry domain), written from its callers.
package fr.aquasys.daeau.piezometry.domain

import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.{Json, OFormat, OWrites}

case class PiezometryMeasures(id: Int, date: DateTime, value: Option[Double])

object PiezometryMeasures {
  implicit val writes: OWrites[PiezometryMeasures] = Json.writes[PiezometryMeasures]
}

case class PiezometryPrel(id: Int, date: DateTime, value: Option[Double])

object PiezometryPrel {
  implicit val writes: OWrites[PiezometryPrel] = Json.writes[PiezometryPrel]
}

case class ValidationSelectFilter(status: Option[Seq[Int]] = None, qualifications: Option[Seq[Int]] = None)

object ValidationSelectFilter {
  implicit val format: OFormat[ValidationSelectFilter] = Json.format[ValidationSelectFilter]
}
