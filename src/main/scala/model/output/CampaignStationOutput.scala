/*
 * Builds the JSON-serializable view of one station's visit within a campaign, copying the visit
 * fields from a CampaignStation and adding the ids and a validation flag that the caller supplies.
 */
package model.output

import domain.CampaignStation
import org.joda.time.DateTime
import fr.aquasys.utils.DateTimeFormatUtil._
import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import play.api.libs.json.Format

case class CampaignStationOutput(
  campaignId    : Double,
  stationId     : Double,
  visitOrder    : Option[Double],
  visitDate     : Option[DateTime],
  access        : Option[String],
  contactPhone  : Option[String],
  todo          : Option[String],
  visitValidated: Boolean
)

object CampaignStationOutput {
  implicit val campaignStationOutput: Format[CampaignStationOutput] = Jsonx.formatCaseClass[CampaignStationOutput]

  /**
   * The ids come from the arguments and not from campaignStation, so the caller decides which
   * campaign and station the output describes.
   */
  def toCampaignStationOutput(campaignId: Double, stationId: Double, campaignStation: CampaignStation, visitValidated: Boolean)
  : CampaignStationOutput =
    CampaignStationOutput(
      campaignId,
      stationId,
      campaignStation.visitOrder,
      campaignStation.visitDate,
      campaignStation.access,
      campaignStation.contactPhone,
      campaignStation.todo,
      visitValidated
    )
}
