/*
 * Turns rows of a piezometer station query into typed station records and serialises those records
 * to and from JSON. The RowParser reads each French-named column by name and puts the values into
 * the case class in order, and the Format lets the same records be sent as JSON. Both members are
 * implicit, so any code that needs a RowParser or a Format for this type finds them in the
 * companion object.
 */
package domain.output

import anorm._
import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.Format

/**
 * Each instance holds one station row with its current campaign and event values. Only id and code
 * are required, and every other field is an Option, so a SQL NULL becomes None instead of an
 * error. Fields are declared in the same order as the parser reads its columns.
 */
case class PiezometerStationsWithCampaignsAndEventsOutput (id: Int,
                                                           code: String,
                                                           name: Option[String],
                                                           natureCode: Option[Int],
                                                           creationDate: Option[DateTime],
                                                           closeDate: Option[DateTime],
                                                           xCoordinate: Option[Double],
                                                           yCoordinate: Option[Double],
                                                           projectionType: Option[Int],
                                                           altitude: Option[Double],
                                                           cote: Option[Int],
                                                           fieldMode: Option[Int],
                                                           comment: Option[String],
                                                           townCode: Option[String],
                                                           contactCode: Option[Int],
                                                           designation: Option[String],
                                                           waterSourceType: Option[String],
                                                           watershedCode: Option[Double],
                                                           address: Option[String],
                                                           localisation: Option[String],
                                                           countryCode: Option[String],
                                                           internQualitoCode: Option[String],
                                                           stateCode: Option[Double],
                                                           jobExecutionId: Option[Int],
                                                           updateLogin: Option[String],
                                                           updateDate: Option[DateTime],
                                                           previsionalVisitNumber: Option[Int],
                                                           declarationTownCode: Option[String],
                                                           currentCampaign: Option[Double],
                                                           currentComments: Option[Int],
                                                           currentMonitoring: Option[Int])
object PiezometerStationsWithCampaignsAndEventsOutput {
  /**
   * Joins 31 column readers with ~ into one parser and builds the case class with map. A
   * non-Option reader fails the row if its column is NULL or missing, while an Option reader gives
   * None for NULL.
   */
  implicit val parser: RowParser[PiezometerStationsWithCampaignsAndEventsOutput] = {
      // Each column is found by its name, so codepiezometre fills id and codebss fills code, and
      // the rest follow in field order.
      SqlParser.get[Int]("codepiezometre") ~
      SqlParser.get[String]("codebss") ~
      SqlParser.get[Option[String]]("nom") ~
      SqlParser.get[Option[Int]]("codenature") ~
      SqlParser.get[Option[DateTime]]("datecreation") ~
      SqlParser.get[Option[DateTime]]("datefermeture") ~
      SqlParser.get[Option[Double]]("x") ~
      SqlParser.get[Option[Double]]("y") ~
      SqlParser.get[Option[Int]]("typeprojection") ~
      SqlParser.get[Option[Double]]("altitude") ~
      SqlParser.get[Option[Int]]("expressioncote") ~
      SqlParser.get[Option[Int]]("modegisement") ~
      SqlParser.get[Option[String]]("commentaires") ~
      SqlParser.get[Option[String]]("codecommune") ~
      SqlParser.get[Option[Int]]("codecontact") ~
      SqlParser.get[Option[String]]("designation") ~
      SqlParser.get[Option[String]]("typepointeau") ~
      SqlParser.get[Option[Double]]("codebassinversant") ~
      SqlParser.get[Option[String]]("adresse") ~
      SqlParser.get[Option[String]]("localisation") ~
      SqlParser.get[Option[String]]("codepays") ~
      SqlParser.get[Option[String]]("codequalitointer") ~
      SqlParser.get[Option[Double]]("codeetat") ~
      SqlParser.get[Option[Int]]("jobexecutionid") ~
      SqlParser.get[Option[String]]("loginmaj") ~
      SqlParser.get[Option[DateTime]]("datemaj") ~
      SqlParser.get[Option[Int]]("nbtournees") ~
      SqlParser.get[Option[String]]("codecommunedeclaration") ~
      SqlParser.get[Option[Double]]("campagne_encours") ~
      // The query takes commentaires_encours from type 'S' (surveillance) and surveillance_encours from 'C' (comment)
      SqlParser.get[Option[Int]]("surveillance_encours") ~
      SqlParser.get[Option[Int]]("commentaires_encours")  map {
      // The pattern binds values by position, not by column name. So currentComments receives
      // surveillance_encours and currentMonitoring receives commentaires_encours, the last two
      // readers above. Reordering those readers or these names would swap the two values.
      case id ~ code ~ name ~ natureCode ~ creationDate ~ closeDate ~ xCoordinate ~ yCoordinate ~ projectionType ~
        altitude ~ cote ~ fieldMode ~ comment ~ townCode ~ contactCode ~ designation ~ waterSourceType ~ watershedCode ~
        address ~ localisation ~ countryCode ~ internQualitoCode ~ stateCode ~ jobExecutionId ~ updateLogin ~ updateDate ~
        previsionalVisitNumber ~ declarationTownCode ~ currentCampaign ~ currentComments ~ currentMonitoring
        => PiezometerStationsWithCampaignsAndEventsOutput(id, code, name, natureCode, creationDate,
      closeDate, xCoordinate, yCoordinate, projectionType, altitude, cote, fieldMode, comment, townCode,
      contactCode, designation, waterSourceType, watershedCode, address, localisation, countryCode,
        internQualitoCode, stateCode, jobExecutionId, updateLogin, updateDate,  previsionalVisitNumber,
        declarationTownCode, currentCampaign, currentComments, currentMonitoring)
    }
  }
  /**
   * Jsonx builds the Format from the case class fields, so JSON keys are the field names such as
   * natureCode, not the SQL column names. The class has 31 fields, more than the 22 that Play
   * JSON's own Json.format macro accepts.
   */
  implicit val piezometerStationsWithCampaignsAndEventsOutputFormat: Format[PiezometerStationsWithCampaignsAndEventsOutput] =
    Jsonx.formatCaseClass[PiezometerStationsWithCampaignsAndEventsOutput]
}
