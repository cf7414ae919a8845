/*
 * Bundles a piezometer campaign with its station outputs and events, with a Play JSON Format so
 * the bundle is read and written as one JSON object.
 */
package domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import model.output._
import play.api.libs.json.Format

case class PiezometerCampaignWithStationsAndEvents(campaign: PiezometerCampaign,
                                                   stations: Seq[CampaignStationOutput],
                                                   events: Seq[PiezometerEvent])

object PiezometerCampaignWithStationsAndEvents {
  /**
   * Derived by Jsonx from the three fields, so each field type needs its own implicit Format in
   * scope.
   */
  implicit val piezometerCampaignWithStationsAndEvents: Format[PiezometerCampaignWithStationsAndEvents] = Jsonx.formatCaseClass[PiezometerCampaignWithStationsAndEvents]
}
