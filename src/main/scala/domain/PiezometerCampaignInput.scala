/*
 * Holds a piezometer campaign as received from a client, with every field optional, and gives it
 * JSON codecs. A create request is read as a campaign paired with a user string.
 * toPiezometerCampaign then copies the input, together with an id supplied by the caller, into a
 * PiezometerCampaign.
 */
package domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json._

/**
 * Every field is an Option, so a campaign with any field absent can still be built and converted.
 */
case class PiezometerCampaignInput (requestType: Option[String],
                             codificationContext: Option[String],
                             name: Option[String],
                             beginningApplication: Option[String],
                             endingApplication: Option[String],
                             marketRef: Option[String],
                             comment: Option[String],
                             contributorCode: Option[String],
                             contactName: Option[String],
                             recipientCode: Option[String],
                             payerCode: Option[String],
                             supportCode: Option[String],
                             parameterListCode: Option[String],
                             campaignType: Option[Int],
                             authorizedBancarisation: Option[String],
                             contactCode: Option[Int],
                             updateLogin: Option[String],
                             statut: Option[Int],
                             updateDate: Option[DateTime],
                             administratorCode: Option[Int])

object PiezometerCampaignInput {
  /**
   * Play's Json.writes writes each field under its own parameter name and leaves out fields that
   * are None.
   */
  implicit val writePiezometerCampaign: OWrites[PiezometerCampaignInput] = Json.writes[PiezometerCampaignInput]
  implicit val piezometerCampaignInputRead: Reads[PiezometerCampaignInput] = Jsonx.formatCaseClass[PiezometerCampaignInput]

  /**
   * Reads the campaign from the "campaign" key and a string from the "user" key, then pairs them.
   * Both keys use read rather than readNullable, so the read fails if either key is missing. For
   * example, {"campaign": {...}, "user": "u1"} gives (input, "u1").
   */
  implicit val piezometerCampaignCreateInputRead: Reads[(PiezometerCampaignInput, String)] = (
    (JsPath \ "campaign").read[PiezometerCampaignInput] and
      (JsPath \ "user").read[String]
    ).tupled

  def toPiezometerCampaign(id: Double, piezometerCampaignInput: PiezometerCampaignInput) = {
    // Arguments are passed by position, so their order must match PiezometerCampaign's parameters.
    // Many of them are Option[String], so the compiler would not catch two of those being swapped.
    PiezometerCampaign(
      id,
      piezometerCampaignInput.requestType,
      piezometerCampaignInput.codificationContext,
      piezometerCampaignInput.name,
      piezometerCampaignInput.beginningApplication,
      piezometerCampaignInput.endingApplication,
      piezometerCampaignInput.marketRef,
      piezometerCampaignInput.comment,
      piezometerCampaignInput.contributorCode,
      piezometerCampaignInput.contactName,
      piezometerCampaignInput.recipientCode,
      piezometerCampaignInput.payerCode,
      piezometerCampaignInput.supportCode,
      piezometerCampaignInput.parameterListCode,
      piezometerCampaignInput.campaignType,
      piezometerCampaignInput.authorizedBancarisation,
      piezometerCampaignInput.contactCode,
      piezometerCampaignInput.updateLogin,
      piezometerCampaignInput.statut,
      piezometerCampaignInput.updateDate,
      piezometerCampaignInput.administratorCode
    )
  }
}
