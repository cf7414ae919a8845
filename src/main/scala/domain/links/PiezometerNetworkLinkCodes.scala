/*
 * Holds only the piezometer and network codes of a link, without dates, for rows that need no
 * period.
 */
package domain.links

import anorm.SqlParser.get
import anorm.~
import fr.aquasys.utils.DateTimeFormatUtil._
import play.api.libs.functional.syntax._
import play.api.libs.json._

case class PiezometerNetworkLinkCodes(idPiezometer: Int, idNetwork: Int)

object PiezometerNetworkLinkCodes {
  /**
   * Reads the same two code columns as the dated link parser; extra columns in the row are
   * ignored.
   */
  val parser = {
    get[Int]("codepiezometre") ~
      get[Int]("codereseau") map {
      case idPiezometer ~ idNetwork =>
        PiezometerNetworkLinkCodes(idPiezometer, idNetwork)
    }
  }

  implicit val writes: Writes[PiezometerNetworkLinkCodes] = Json.writes[PiezometerNetworkLinkCodes]
}
