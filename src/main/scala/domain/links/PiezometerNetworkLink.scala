/*
 * Represents a link between a piezometer and a network, with optional start and end dates; it is
 * built from SQL rows by an anorm parser and written to JSON.
 */
package domain.links

import fr.aquasys.utils.DateTimeFormatUtil
import  DateTimeFormatUtil._
import anorm.SqlParser._
import anorm.~
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json._

case class PiezometerNetworkLink(idPiezometer: Int, idNetwork: Int,
                                 startDate: Option[DateTime] = None, endDate: Option[DateTime] = None)

object PiezometerNetworkLink {
  /**
   * Maps the codepiezometre, codereseau, datedebut and datefin columns in that order; a null date
   * column yields None.
   */
  val parser = {
    get[Int]("codepiezometre") ~
      get[Int]("codereseau") ~
      get[Option[DateTime]]("datedebut") ~
      get[Option[DateTime]]("datefin") map {
      case idPiezometer ~ idNetwork  ~ startDate ~ endDate =>
        PiezometerNetworkLink(idPiezometer, idNetwork, startDate, endDate)
    }
  }

  implicit val piezometerNetworkLinkWrites: Writes[PiezometerNetworkLink] = Json.writes[PiezometerNetworkLink]
  /**
   * Both readers take the integer under the "id" key, so either one reads the same object the same
   * way.
   */
  val piezometerRead: Reads[Int] = (JsPath \ "id").read[Int]
  val networkRead: Reads[Int] = (JsPath \ "id").read[Int]
}
