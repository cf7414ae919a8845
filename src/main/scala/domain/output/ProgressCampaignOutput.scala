package domain.output
import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Writes

//Progress output case class that defines progression fields
case class ProgressCampaignOutput(id : Double = 0, nbStationValidated: Int, progress: Double)

//Define implicit output conversion to Json object
object ProgressCampaignOutput{
  /**
   * Typed as Writes, so only JSON serialization is exposed implicitly, though Jsonx derives a full
   * format.
   */
  implicit val progressCampaignOutput: Writes[ProgressCampaignOutput] = Jsonx.formatCaseClass[ProgressCampaignOutput]
  /**
   * Unlike the constructor, id has no default here and must be passed.
   */
  def toProgressCampaignOutput(id : Double,nbStationValidated : Int, progress: Double):ProgressCampaignOutput =
    ProgressCampaignOutput(id, nbStationValidated, progress)
}
