/*
 * Turns a stored sample measure into a JSON-writable record tagged with the piezometer it belongs
 * to; toSampleMeasureOutput builds the record, and sampleMeasureOutputWrites serialises it.
 */
package domain.output

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import domain.SampleMeasure
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.Writes

case class SampleMeasureOutput(sampleDate: DateTime, sampleHour: DateTime, value: Double, usage: Option[String],
                               sampler: Option[Double], piezometerId: Int)

object SampleMeasureOutput {
  /**
   * Jsonx derives the JSON shape from the case class fields.
   */
  implicit val sampleMeasureOutputWrites: Writes[SampleMeasureOutput] = Jsonx.formatCaseClass[SampleMeasureOutput]

  /**
   * Copies every measure field unchanged and adds the piezometer id supplied by the caller.
   */
  def toSampleMeasureOutput(sampleMeasure: SampleMeasure, piezometerId: Int): SampleMeasureOutput = {
    SampleMeasureOutput(sampleMeasure.sampleDate, sampleMeasure.sampleHour, sampleMeasure.value, sampleMeasure.usage,
      sampleMeasure.sampler, piezometerId)
  }
}
