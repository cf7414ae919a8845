/*
 * Groups piezometer campaigns, their stations and their events into one value, with a Play JSON
 * Format that reads and writes all three lists as one object.
 */
package domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import model.output.CampaignStationOutput
import play.api.libs.json.Format

object PiezometerCampaignsWithStationsAndEvents {
  /**
   * Jsonx derives this Format from the case class fields, and being in the companion makes it
   * found implicitly wherever this type is serialized.
   */
  implicit val piezometerCampaignsWithStationsAndEvents: Format[PiezometerCampaignsWithStationsAndEvents] = Jsonx.formatCaseClass[PiezometerCampaignsWithStationsAndEvents]
}

case class PiezometerCampaignsWithStationsAndEvents(
  campaigns: Seq[PiezometerCampaign],
  stations: Seq[CampaignStationOutput],
  events: Seq[PiezometerEvent]
)
