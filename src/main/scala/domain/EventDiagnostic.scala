/*
 * Maps a diagnostic record between an Anorm database row and JSON. The case class holds the row's
 * fields, the companion parser reads each column by name, and an implicit Jsonx Format serialises
 * it.
 */
package domain

import fr.aquasys.utils.DateTimeFormatUtil._
import anorm.SqlParser._
import anorm.{RowParser, ~}
import org.joda.time.DateTime
import play.api.libs.json.Format
import ai.x.play.json.Jsonx;
import ai.x.play.json.Encoders.encoder

case class EventDiagnostic(
    codeDiagnostic: Int,
    description: Option[String],
    active: Option[String],
    updateDate: Option[DateTime],
    updateLogin: Option[String],
    endDate: Option[DateTime]
) {}

object EventDiagnostic {

  def parser: RowParser[EventDiagnostic] = {
      // Only codediagnostic is read as a plain Int, so a row where it is null fails to parse. A
      // null in any other column becomes None.
      get[Int]("codediagnostic") ~
      get[Option[String]]("description") ~
      get[Option[String]]("actif") ~
      get[Option[DateTime]]("datemaj") ~
      get[Option[String]]("loginmaj") ~
      get[Option[DateTime]]("datefin") map {
      case codeDiagnostic ~ description ~ active ~
           updateDate ~ updateLogin ~ endDate
        => EventDiagnostic(codeDiagnostic, description, active,
                          updateDate, updateLogin, endDate)
    }
  }

  /**
   * Derived from the case class, so the field names such as updateDate become the JSON keys, not
   * the database column names.
   */
  implicit val eventDiagnosticFormat: Format[EventDiagnostic] = Jsonx.formatCaseClass[EventDiagnostic]
}
