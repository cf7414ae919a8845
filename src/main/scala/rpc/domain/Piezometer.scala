/*
 * Models a piezometer record and the Play JSON readers that decode it, from a full reader built on
 * the case class fields to narrower readers taking only an id, or an id with a date.
 */
package rpc.domain

import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import play.api.libs.functional.syntax._
import play.api.libs.json.{Reads, JsPath, Json}

case class Piezometer(id: Int,
                      var code: String,
                      name: Option[String],
                      nature: Option[Int],
                      creation: Option[org.joda.time.DateTime],
                      close: Option[org.joda.time.DateTime],
                      altitude: Option[Double],
                      x: Option[Double],
                      y: Option[Double],
                      projection: Option[Int],
                      watershedCode: Option[Double])

object Piezometer {
  /**
   * Option fields that are absent or null in the JSON decode to None.
   */
  implicit val reads: Reads[Piezometer] = Json.reads[Piezometer]
  val piezometerRead: Reads[Int] = (JsPath \ "id").read[Int]
  /**
   * Both keys must be present, and the date is kept as a raw string.
   */
  val piezometerDateRead: Reads[(Int,String)] = ((JsPath \ "id").read[Int] and (JsPath \ "date").read[String]).tupled
}
