package caldeZo

import org.joda.time.DateTime
import play.api.libs.json.{JsValue, Json}

/**
 * A chart point: the date, the value in the requested cote, then the raw measure's codepoint, status,
 * qualification and initial point.
 */
case class PiezoChartMeasure(date: DateTime, value: Option[Double], codepoint: Option[Int], status: Option[Int],
                             qualification: Option[Int], initialPoint: Option[Int]) {
  // Light form: a positional array [date (epoch ms), value, codepoint, status, qualification, initialPoint]
  def toLight: JsValue = Json.arr(date.getMillis, value, codepoint, status, qualification, initialPoint)
}
