/*
 * Reads a SQL row into a CauseIntervention with Anorm and gives it a play-json Format, so parsed
 * rows can be serialised as JSON.
 */
package domain

import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import anorm.SqlParser._
import anorm._
import play.api.libs.json._

case class CauseIntervention(interventionId: Int, interventionType: String, eventId: Int, stationId: Int)

object CauseIntervention {
  def parser: RowParser[CauseIntervention] = {
    // Each get fails the row if its column is missing or of another type.
    get[Int]("codeintervention") ~
      get[String]("typeintervention") ~
      get[Int]("idevenement") ~
      get[Int]("idstation") map {
      case interventionId ~ interventionType ~ eventId ~ stationId =>
        CauseIntervention(interventionId, interventionType, eventId, stationId)
    }
  }
  /**
   * JSON keys follow the case class field names, such as interventionId, not the SQL column names.
   */
  implicit val causeInterventionFormat: Format[CauseIntervention] = Jsonx.formatCaseClass[CauseIntervention]
}
