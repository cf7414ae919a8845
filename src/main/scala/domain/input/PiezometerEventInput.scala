/*
 * Carries an event as a client sends it. Compared with the stored event it has no number,
 * updateLogin or updateDate, its date is required, and ns and nc come right after volt. Jsonx
 * builds the format because the 34 fields exceed the Play macro limit, and a tupled Reads takes
 * the event together with the user name.
 */
package domain.input

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json._

/**
 * A new or edited event of evenements; number, updateDate and updateLogin are set by the server.
 */
case class PiezometerEventInput(
  code: Double,
  date: DateTime,
  volt: Option[Double],
  ns: Option[Double],
  nc: Option[Double],
  comment: Option[String],
  chgtpiles: Option[String],
  graph: Option[String],
  bankExport: Option[String],
  eventType: Option[String],
  problem: Option[String],
  solution: Option[String],
  eventHour: Option[DateTime],
  razstation: Option[String],
  valeurcalee: Option[Double],
  sondeTemperature: Option[Double],
  centralTemperature: Option[Double],
  contactCode: Option[Int],
  closeDate: Option[DateTime],
  campaignCode: Option[Int],
  startDate: Option[DateTime],
  endDate: Option[DateTime],
  params: Option[String],
  downloadData: Option[Boolean],
  transmissionPowerSupplyUpdate: Option[Boolean],
  transmissionTest: Option[Boolean],
  calibrationUpdate: Option[Boolean],
  sensorPowerSupplyUpdate: Option[Boolean],
  transmissionPowerSupplyReplacementDate: Option[DateTime],
  sensorVoltage: Option[Double],
  sensorPowerSupplyReplacementDate: Option[DateTime],
  replaceDesiccant: Option[Boolean],
  replaceORings: Option[Boolean],
  firmwareUpdate: Option[Boolean]
)

object PiezometerEventInput {
  /**
   * code and date are not Option, so a body lacking either fails to read; every other key may be
   * missing.
   */
  implicit val piezometerEventInputFormat: Format[PiezometerEventInput] = Jsonx.formatCaseClass[PiezometerEventInput]

  /**
   * Expects {"event": {...}, "user": "..."}.
   */
  val piezometerEventReads: Reads[(PiezometerEventInput, String)] = (
    (JsPath \ "event").read[PiezometerEventInput] and
    (JsPath \ "user").read[String]
  ).tupled
}
