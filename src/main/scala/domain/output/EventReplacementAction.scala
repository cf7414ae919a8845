/*
 * Maps replacement actions between SQL rows and JSON; the row parser fills the case class from
 * database columns, and a separate reader takes a date and piezometer id pair from JSON.
 */
package domain.output

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser._
import anorm._
import fr.aquasys.utils.DateTimeFormatUtil.{datetimeFormat, datetimeFormatOpt}
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json._
import play.api.libs.json.Reads._

case class EventReplacementAction(piezometerId: Option[Int], date: DateTime, hour: Option[DateTime], action: Option[String], materielId: Option[Int])

object EventReplacementAction {
  implicit val format: Format[EventReplacementAction] = Jsonx.formatCaseClass[EventReplacementAction]

  def parser: RowParser[EventReplacementAction] = {
    // Only date must be non-null; the other columns become None when null.
    get[Option[Int]]("codepiezometre") ~
      get[DateTime]("date") ~ get[Option[DateTime]]("heure") ~
      get[Option[String]]("actionName") ~ get[Option[Int]]("idmateriel") map {
      case idOpt ~ date ~ hour ~ action ~ materielId => EventReplacementAction(idOpt, date, hour, action, materielId)
    }
  }

  /**
   * Date is read as a Long rather than a DateTime, and a missing field fails the read.
   */
  val remplacementActionsRead: Reads[(Long, Int)] = (
    (JsPath \ "date").read[Long] and
      (JsPath \ "piezometerId").read[Int]
    ).tupled
}
