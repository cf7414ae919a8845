/*
 * Maps one evenements row to a PiezometerEvent and moves it to and from JSON. The anorm parser
 * reads each column by name and builds the case class from the combined result. The Jsonx format
 * is reused as a plain Reads, a second Reads unwraps an event sent together with a user name, and
 * codeCampaignRead takes only an integer id.
 */
package domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.{RowParser, ~}
import anorm.SqlParser.get
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json._

/**
 * One row of evenements; JSON keys are the field names.
 */
case class PiezometerEvent(
  code: Double,
  number: Double,
  date: Option[DateTime],
  volt: Option[Double],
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
  ns: Option[Double],
  nc: Option[Double],
  closeDate: Option[DateTime],
  campaignCode: Option[Int],
  updateLogin: Option[String],
  updateDate: Option[DateTime],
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

object PiezometerEvent {

  // parser for anorm, over every column of evenements (same order as the pattern below)
  val parser: RowParser[PiezometerEvent] = {
    // Only codepiezometre and numero are read as plain Double, so a null in either makes the row
    // fail to parse; every other column may be null and becomes None. Column names differ from
    // field names: commentaires fills comment and temperaturesonde fills sondeTemperature, for
    // example.
    get[Double]("codepiezometre") ~
    get[Double]("numero") ~
    get[Option[DateTime]]("dateevenement") ~
    get[Option[Double]]("volt") ~
    get[Option[String]]("commentaires") ~
    get[Option[String]]("chgtpiles") ~
    get[Option[String]]("graphique") ~
    get[Option[String]]("exportbanque") ~
    get[Option[String]]("type") ~
    get[Option[String]]("probleme") ~
    get[Option[String]]("solution") ~
    get[Option[DateTime]]("heureevenement") ~
    get[Option[String]]("razstation") ~
    get[Option[Double]]("valeurcalee") ~
    get[Option[Double]]("temperaturesonde") ~
    get[Option[Double]]("temperaturecentrale") ~
    get[Option[Int]]("codecontact") ~
    get[Option[Double]]("ns") ~
    get[Option[Double]]("nc") ~
    get[Option[DateTime]]("datecloture") ~
    get[Option[Int]]("codecampagne") ~
    get[Option[String]]("loginmaj") ~
    get[Option[DateTime]]("datemaj") ~
    get[Option[DateTime]]("datedebut") ~
    get[Option[DateTime]]("datefin") ~
    get[Option[String]]("params") ~
    get[Option[Boolean]]("downloaddata") ~
    get[Option[Boolean]]("majalimtransmission") ~
    get[Option[Boolean]]("testtransmission") ~
    get[Option[Boolean]]("majrecalibration") ~
    get[Option[Boolean]]("majalimentationcapteur") ~
    get[Option[DateTime]]("dateremplacementpiletransmission") ~
    get[Option[Double]]("voltcapteur") ~
    get[Option[DateTime]]("dateremplacementpilecapteur") ~
    get[Option[Boolean]]("dessicantremplace") ~
    get[Option[Boolean]]("jointstorriquesremplaces") ~
    get[Option[Boolean]]("majfirmware") map {
      // The pattern binds by position, not by name. If one get line moves without its binder here,
      // the code still compiles whenever the types agree, as with ns and nc or any two DateTime
      // columns, and the values land in the wrong fields.
      case code~number~date~volt~comment~chgtpiles~graph~bankExport~eventType~problem~solution~eventHour~
        razstation~valeurcalee~sondeTemperature~centralTemperature~contactCode~ns~nc~closeDate~campaignCode~
        updateLogin~updateDate~startDate~endDate~params~downloadData~transmissionPowerSupplyUpdate~transmissionTest~
        calibrationUpdate~sensorPowerSupplyUpdate~transmissionPowerSupplyReplacementDate~sensorVoltage~
        sensorPowerSupplyReplacementDate~replaceDesiccant~replaceORings~firmwareUpdate =>
        // heureevenement is read as a full DateTime, like the other date columns.
        PiezometerEvent(code, number, date, volt, comment, chgtpiles, graph, bankExport, eventType, problem,
          solution, eventHour, razstation, valeurcalee, sondeTemperature, centralTemperature, contactCode, ns, nc,
          closeDate, campaignCode, updateLogin, updateDate, startDate, endDate, params, downloadData,
          transmissionPowerSupplyUpdate, transmissionTest, calibrationUpdate, sensorPowerSupplyUpdate,
          transmissionPowerSupplyReplacementDate, sensorVoltage, sensorPowerSupplyReplacementDate, replaceDesiccant,
          replaceORings, firmwareUpdate)
    }
  }

  // 37 fields: beyond Play's 22-field macro limit, so Jsonx builds the format
  implicit val piezometerEventFormat: Format[PiezometerEvent] = Jsonx.formatCaseClass[PiezometerEvent]

  /**
   * Same object as the format, typed as Reads, so it reads the same field-name keys and DateTime
   * encoding that the format writes.
   */
  val piezometerEventReads: Reads[PiezometerEvent] = piezometerEventFormat

  /**
   * Expects {"event": {...}, "user": "..."}.
   */
  val piezometerEventUserReads: Reads[(PiezometerEvent, String)] = (
    (JsPath \ "event").read[PiezometerEvent] and
    (JsPath \ "user").read[String]
  ).tupled

  /**
   * Reads only the integer under id; with validate, a missing or non-integer id gives a JsError
   * rather than an exception.
   */
  val codeCampaignRead: Reads[Int] = (JsPath \ "id").read[Int]
}
