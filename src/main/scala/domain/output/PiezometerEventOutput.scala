package domain.output

import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import anorm.{RowParser, ~}
import anorm.SqlParser.get
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.{Reads, Writes}

/**
 * piezometer event domain
 * @param code the piezometer code
 * @param number the piezometer number
 * @param date the piezometer date
 * @param volt the piezometer volt
 * @param comment the piezometer comment
 * @param chgtpiles the piezometer chgtpiles
 * @param graph the piezometer graph
 * @param bankExport the piezometer bankExport
 * @param eventType the piezometer eventType
 * @param problem the piezometer problem
 * @param solution the piezometer solution
 * @param eventHour the piezometer eventHour
 * @param razstation the piezometer razstation
 * @param valeurcalee the piezometer valeurcalee
 * @param sondeTemperature the piezometer sondeTemperature
 * @param centralTemperature the piezometer centralTemperature
 * @param contactCode the piezometer contactCode
 * @param ns the piezometer ns
 * @param nc the piezometer nc
 * @param closeDate the piezometer closeDate
 * @param campaignCode the piezometer campaignCode
 * @param updateLogin the piezometer updateLogin
 * @param updateDate the piezometer updateDate
 * @param stationCode the piezometer stationCode
 */
case class PiezometerEventOutput(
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
  stationCode: Option[String]
)

object PiezometerEventOutput {

  // parser for anorm
  val parser: RowParser[PiezometerEventOutput] = {
    // Each get must stay in the same order as the pattern below, which binds values by position,
    // not by name; swapping two columns of the same type still compiles but fills the wrong
    // fields. Only codepiezometre and numero are read without Option, so a NULL in either fails
    // the row instead of giving None.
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
    get[Option[String]]("codebss") map {
      // The ~ chain nests from the left, so this pattern must list exactly 24 names in the order
      // of the get calls above.
      case code~number~date~volt~comment~chgtpiles~graph~bankExport~eventType~problem~solution~eventHour~
        razstation~valeurcalee~sondeTemperature~centralTemperature~contactCode~ns~nc~closeDate~campaignCode~
        updateLogin~updateDate~stationCode =>
        PiezometerEventOutput(code, number, date, volt, comment, chgtpiles, graph, bankExport, eventType, problem,
          solution, eventHour, razstation, valeurcalee, sondeTemperature, centralTemperature, contactCode, ns, nc,
          closeDate, campaignCode, updateLogin, updateDate, stationCode)
    }
  }

  /**
   * Jsonx is used because the case class has 24 fields, beyond the 22-field limit of Play's own
   * format macros. JSON keys follow the Scala field names, such as stationCode, not the SQL column
   * names.
   */
  implicit val piezometerEventOReads: Reads[PiezometerEventOutput] = Jsonx.formatCaseClass[PiezometerEventOutput]
  implicit val piezometerEventOWrites: Writes[PiezometerEventOutput] = Jsonx.formatCaseClass[PiezometerEventOutput]
}
