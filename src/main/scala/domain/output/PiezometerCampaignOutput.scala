/*
 * Builds a JSON-ready record of a piezometer campaign. The companion copies each field of a
 * domain.PiezometerCampaign into the output case class and adds event and parameter counts, with a
 * missing count becoming zero. Implicit Writes and Reads derived by Jsonx let Play JSON both
 * serialize and parse the record. Adding or renaming a case-class field therefore changes the JSON
 * in both directions.
 */
package domain.output

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.{Reads, Writes}

/**
 * Only id has a default (0). The two counts are plain Ints rather than Options, so written JSON
 * always carries them, while every other field may be absent.
 */
case class PiezometerCampaignOutput (id: Double = 0,
                                     requestType: Option[String],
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
                                     administratorCode: Option[Int],
                                     eventCount: Int,
                                     parameterCount: Int
                                    )

object PiezometerCampaignOutput {
  /**
   * Field names map one to one from the domain campaign. eventCount has no default, so callers
   * must pass it, even as None, while parameterCount may be omitted. For example, eventCount =
   * Some(5) with parameterCount left out gives eventCount 5 and parameterCount 0.
   */
  def toPiezometerCampaignOutput(piezometerCampaign: domain.PiezometerCampaign,
                                 eventCount: Option[Int],
                                 parameterCount: Option[Int] = None) = PiezometerCampaignOutput(
    id = piezometerCampaign.id,
    requestType = piezometerCampaign.requestType,
    codificationContext = piezometerCampaign.codificationContext,
    name = piezometerCampaign.name,
    beginningApplication = piezometerCampaign.beginningApplication,
    endingApplication = piezometerCampaign.endingApplication,
    marketRef = piezometerCampaign.marketRef,
    comment = piezometerCampaign.comment,
    contributorCode = piezometerCampaign.contributorCode,
    contactName = piezometerCampaign.contactName,
    recipientCode = piezometerCampaign.recipientCode,
    payerCode = piezometerCampaign.payerCode,
    supportCode = piezometerCampaign.supportCode,
    parameterListCode = piezometerCampaign.parameterListCode,
    campaignType = piezometerCampaign.campaignType,
    authorizedBancarisation = piezometerCampaign.authorizedBancarisation,
    contactCode = piezometerCampaign.contactCode,
    updateLogin = piezometerCampaign.updateLogin,
    statut = piezometerCampaign.statut,
    updateDate = piezometerCampaign.updateDate,
    administratorCode = piezometerCampaign.administratorCode,
    eventCount = eventCount.getOrElse(0),
    parameterCount = parameterCount.getOrElse(0))

  // Jsonx handles case classes with more than 22 fields
  implicit val piezometerCampaignOWrites: Writes[PiezometerCampaignOutput] = Jsonx.formatCaseClass[PiezometerCampaignOutput]
  /**
   * Each of these vals makes its own formatCaseClass call. The result is a format that serves as
   * both Writes and Reads, so both directions share one field layout.
   */
  implicit val piezometerCampaignOReads: Reads[PiezometerCampaignOutput] = Jsonx.formatCaseClass[PiezometerCampaignOutput]
}
