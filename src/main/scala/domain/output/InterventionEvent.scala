/*
 * Turns a database row describing an event on a piezometer into an immutable record, and converts
 * that record to and from JSON. The parser reads named columns, while the JSON format takes its
 * keys from the case class fields.
 */
package domain.output

import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import anorm.{RowParser, ~}
import anorm.SqlParser._
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.Format

case class InterventionEvent (piezometer  :Int,
                  id  :Int,
                  date  :Option[DateTime],
                  eventType  :Option[String],
                  referent  :Option[Int],
                  comment  :Option[String],
                  campaign  :Option[Int],
                  interventions  :Option[Array[String]],
                  diagnostics  :Option[Array[String]])

object InterventionEvent {
  /**
   * JSON keys are the field names, such as piezometer and eventType, not the column names read by
   * parser.
   */
  implicit val format: Format[InterventionEvent] =
    Jsonx.formatCaseClass[InterventionEvent]

  /**
   * The ~ chain and the pattern below must stay in the same order. A null in an Option column
   * gives None, but a null in codepiezometre or numero makes the row fail to parse.
   */
  val parser: RowParser[InterventionEvent] = {
      get[Int]("codepiezometre") ~
      get[Int]("numero") ~
      get[Option[DateTime]]("dateevenement") ~
      get[Option[String]]("type") ~
      get[Option[Int]]("codecontact") ~
      get[Option[String]]("commentaires") ~
      get[Option[Int]]("codecampagne") ~
      get[Option[Array[String]]]("interventions") ~
      get[Option[Array[String]]]("diagnostics") map {
      case piezometer ~ id ~ date ~ eventType ~ referent ~ comment ~ campaign ~ interventions ~ diagnostics =>
        InterventionEvent(piezometer, id, date, eventType, referent, comment, campaign, interventions, diagnostics)
    }
  }

}
