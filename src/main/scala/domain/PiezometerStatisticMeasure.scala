package domain

import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json._

/**
  * Punctual measure composing the piezometer statistics
  * @param date date of statistic value
  * @param value statistic value
  * @param continuity continuity
  * @param obtainingMode obtaining mode
  * @param precision precision
  * @param validity validity
  * @param qualification qualification
  * @param nature nature
  */
case class PiezometerStatisticMeasure(date: DateTime, value: Double, continuity: Option[Int] = None,
                             obtainingMode: Option[String] = None, precision: Option[Double] = None,
                             validity: Option[String] = None, qualification: Option[String] = None,
                             nature: Option[String] = None)

object PiezometerStatisticMeasure {
  /**
   * Declared as Writes only, so this object supplies no implicit Reads for the measure itself.
   */
  implicit val writes: Writes[PiezometerStatisticMeasure] = Jsonx.formatCaseClass[PiezometerStatisticMeasure]
  /**
   * A missing or non-integer "id" fails the read; "year" becomes None when absent or null, but a
   * numeric year fails because it must be a string.
   */
  implicit val statisticRead: Reads[(Int, Option[String])] = ((JsPath \ "id").read[Int] and
    (JsPath \ "year").readNullable[String]).tupled
}
