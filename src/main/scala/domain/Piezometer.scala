package domain

import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json._
import fr.aquasys.utils.DateTimeFormatUtil._

/**
 * Information about a piezometer
 * @param id: id of the piezometer
 * @param code: code of the piezometer
 * @param name: name of the piezometer
 * @param nature: nature of the piezometer
 * @param creation: creation date time of the piezometer
 * @param close: close date time of the piezometer
 * @param altitude: altitude of the piezometer
 * @param x: x coordinate of the piezometer
 * @param y: y coordinate of the piezometer
 * @param projection: projection system of the piezometer
 * @param watershedCode: code of the watershed
 */
case class Piezometer(
  id : Int,
  var code : String,
  name: Option[String],
  nature : Option[Int],
  creation : Option[DateTime],
  close : Option[DateTime],
  altitude : Option[Double],
  x: Option[Double],
  y: Option[Double],
  projection: Option[Int],
  watershedCode: Option[Double],
  error: Option[Int]) {

  // Runs on every construction, including Json.reads and copy, so every stored code has uppercase
  // X turned into lowercase x, and codes differing only in that letter compare equal.
  code = code.replace("X", "x")

}

object Piezometer {
  implicit val reads: Reads[Piezometer] = Json.reads[Piezometer]

  val piezometerRead : Reads[Int] = (JsPath \ "id").read[Int]

  /**
   * A missing or null startDate or endDate gives None, but a missing id fails the read.
   */
  val piezometerDatesRead: Reads[(Int, Option[DateTime], Option[DateTime])] = (
    (JsPath \ "id").read[Int] and
      (JsPath \ "startDate").readNullable[DateTime] and
      (JsPath \ "endDate").readNullable[DateTime]
    ).tupled

  /**
   * The date is kept as a raw string and is not parsed here.
   */
  val piezometerDateRead: Reads[(Int, String)] = (
    (JsPath \ "id").read[Int] and
      (JsPath \ "date").read[String]
    ).tupled

}
