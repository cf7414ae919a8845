/*
 * Holds a summary of one piezometer's measures (dates, min, max, value, counts and optional
 * threshold) with its JSON format, and readers that turn request bodies into tuples of date, day
 * count, user, piezometer ids and further options.
 */
package situation

import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import fr.aquasys.utils.DateTimeFormatUtil
import org.joda.time.DateTime
import play.api.libs.json.{Format, JsPath, Reads}
import play.api.libs.functional.syntax._

case class PiezometerSituation(
  piezometerId: Int,
  startDate: Option[DateTime],
  lastMeasureDate: DateTime,
  lastMeasureHour: DateTime,
  min: Option[Double],
  max: Option[Double],
  value: Option[Double],
  measuresCount: Int,
  allMeasuresCount: Int,
  threshold: Option[String] = None,
  thresholdColor: Option[Double] = None,
  lastMeasuresDates: Seq[DateTime] = Seq[DateTime]()
) {
  /**
   * Copies the measure fields from s but takes the last measure date and hour from maxDate and
   * maxHour, with threshold, color and recent dates passed in separately.
   */
  def this(s : PiezometerSituationMeasures, maxDate: DateTime, maxHour: DateTime, threshold: Option[String], color: Option[Double], lastMeasuresDates: Seq[DateTime]) =
    this(s.piezometerId, s.startDate, maxDate, maxHour, s.min, s.max, s.value, s.measuresCount, s.allMeasuresCount, threshold, color, lastMeasuresDates)

}

object PiezometerSituation {
  import DateTimeFormatUtil.{datetimeFormat, datetimeFormatOpt}

  /**
   * Missing threshold, thresholdColor or lastMeasuresDates fall back to their defaults when
   * reading; the imported DateTime formats supply the date encoding.
   */
  implicit val situationFormat: Format[PiezometerSituation] = Jsonx.formatCaseClassUseDefaults[PiezometerSituation]

  /**
   * Every field except checkControlErrors is required, so a missing key fails the read; an absent
   * checkControlErrors gives None.
   */
  val situationRead: Reads[(Long, Int, String, Seq[Int], Option[Boolean])] = (
    (JsPath \ "date").read[Long] and
      (JsPath \ "nbDays").read[Int] and
      (JsPath \ "user").read[String] and
      (JsPath \ "piezometerIds").read[Seq[Int]] and
      (JsPath \ "checkControlErrors").readNullable[Boolean]
    ).tupled

  /**
   * Same as situationRead, with a required dataType.
   */
  val situationTypeRead: Reads[(Long, Int, String, Seq[Int], Int, Option[Boolean])] = (
    (JsPath \ "date").read[Long] and
      (JsPath \ "nbDays").read[Int] and
      (JsPath \ "user").read[String] and
      (JsPath \ "piezometerIds").read[Seq[Int]] and
      (JsPath \ "dataType").read[Int] and
      (JsPath \ "checkControlErrors").readNullable[Boolean]
    ).tupled

  /**
   * The day thresholds are required, and this reader has no checkControlErrors field.
   */
  val situationDaysRead: Reads[(Long, Int, String, Seq[Int], Int, Int, Int)] = (
    (JsPath \ "date").read[Long] and
      (JsPath \ "nbDays").read[Int] and
      (JsPath \ "user").read[String] and
      (JsPath \ "piezometerIds").read[Seq[Int]] and
      (JsPath \ "dataType").read[Int] and
      (JsPath \ "nbDaysUndetected").read[Int] and
      (JsPath \ "nbDaysAlert").read[Int]
    ).tupled
}
