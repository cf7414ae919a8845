/*
 * Holds one campaign record and converts it between a database row and JSON. The Anorm parser
 * reads a row by column name into the case class, and the macro-derived Reads and Writes handle
 * whole-record JSON with the Scala field names as keys. Two extra Reads pull out only the id or
 * only the campaign type from a JSON object.
 */
package domain

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json.{JsPath, Json, Reads, Writes}

case class PiezometerCampaign(id: Double = 0, requestType: Option[String], codificationContext: Option[String],
                              name: Option[String], beginningApplication: Option[String],
                              endingApplication: Option[String], marketRef: Option[String], comment: Option[String],
                              contributorCode: Option[String], contactName: Option[String],
                              recipientCode: Option[String], payerCode: Option[String], supportCode: Option[String],
                              parameterListCode: Option[String], campaignType: Option[Int],
                              authorizedBancarisation: Option[String], contactCode: Option[Int],
                              updateLogin: Option[String], statut: Option[Int], updateDate: Option[DateTime],
                              administratorCode : Option[Int])

object PiezometerCampaign {
  def parser: RowParser[PiezometerCampaign] = {
    // Only the campaign code is read as a bare Double, so a null in that column makes the row
    // parse fail; every other column is optional and a null becomes None.
    get[Double]("codecampagne") ~
      get[Option[String]]("typedemande") ~
      get[Option[String]]("contextecodification") ~
      get[Option[String]]("libelle") ~
      get[Option[String]]("datedebutapplication") ~
      get[Option[String]]("datefinapplication") ~
      get[Option[String]]("referencemarche") ~
      get[Option[String]]("commentaire") ~
      get[Option[String]]("codeintervenant") ~
      get[Option[String]]("nomcontact") ~
      get[Option[String]]("codeprestataire") ~
      get[Option[String]]("codepayeur") ~
      get[Option[String]]("codesupport") ~
      get[Option[String]]("codelisteparametres") ~
      get[Option[Int]]("typecampagne") ~
      get[Option[String]]("bancarisationautorise") ~
      get[Option[Int]]("codecontact") ~
      get[Option[String]]("loginmaj") ~
      get[Option[Int]]("statut") ~
      get[Option[DateTime]]("datemaj") ~
      get[Option[Int]]("codegestionnaire") map {
      // The pattern binds values in the order the columns are chained above, so adding or moving a
      // column means changing both lists and the constructor call together.
      case id~requestType~codificationContext~name~beginningApplication~endingApplication~marketRef~comment~
        contributorCode~contactName~recipientCode~payerCode~
        supportCode~parameterListCode~campaignType~authorizedBancarisation~contactCode~
        updateLogin~statut~updateDate~administratorCode =>
        PiezometerCampaign(id, requestType, codificationContext, name, beginningApplication, endingApplication,
          marketRef, comment, contributorCode, contactName, recipientCode, payerCode,
          supportCode, parameterListCode, campaignType, authorizedBancarisation,
          contactCode, updateLogin, statut, updateDate,administratorCode)
    }
  }

  /**
   * Reads only the id key, so {"id": 12} gives 12.0; it fails if the key is absent or not a
   * number.
   */
  val piezometerCampaignsReads: Reads[Double] =
    (JsPath \ "id").read[Double]
  val typeCampaignReads: Reads[Int] =
    (JsPath \ "campaignType").read[Int]

  /**
   * JSON keys are the case class field names, not the database column names used by the parser.
   */
  implicit val campaignReads: Reads[PiezometerCampaign] = Json.reads[PiezometerCampaign]
  implicit val campaignWrites: Writes[PiezometerCampaign] = Json.writes[PiezometerCampaign]
}
