/*
 * Holds a piezometer sample decoded from JSON, truncating its dates to midnight at construction,
 * and supplies a Format plus a Reads for an id paired with its measures.
 */
package domain.input

import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json.{Format, JsPath, Reads}

case class PiezometerSampleInput(
  var sampleDate: DateTime,
  var sampleHour: DateTime,
  var initialSampleDate: Option[DateTime],
  var initialSampleHour: Option[DateTime],
  isNew: Option[Boolean],
  value: Double,
  usage: Option[String],
  sampler: Option[Double]
) {
  // Dates are truncated to the start of the day
  sampleDate = sampleDate
    .withHourOfDay(0)
    .withMinuteOfHour(0)
    .withSecondOfMinute(0)
    .withMillisOfSecond(0)

  // None stays None; the hour fields are never truncated, so 14:30:15.200 becomes 00:00:00.000
  // only on the date fields.
  initialSampleDate = initialSampleDate.map(_
    .withHourOfDay(0)
    .withMinuteOfHour(0)
    .withSecondOfMinute(0)
    .withMillisOfSecond(0)
  )
}

object PiezometerSampleInput {
  implicit val piezometerSampleMeasureFormat: Format[PiezometerSampleInput] = Jsonx.formatCaseClass[PiezometerSampleInput]
  /**
   * Not implicit; it fails unless both "id" and "measures" exist, and each measure is read with
   * the Format above.
   */
  val piezometerSampleMeasureInputRead: Reads[(Int, Seq[PiezometerSampleInput])] =
    ((JsPath \ "id").read[Int] and (JsPath \ "measures").read[Seq[PiezometerSampleInput]]).tupled
}
