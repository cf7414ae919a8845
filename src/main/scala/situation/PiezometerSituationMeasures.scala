package situation

import org.joda.time.DateTime

/**
 * Measure aggregates of one piezometer over the situation window.
 */
case class PiezometerSituationMeasures(piezometerId: Int, startDate: Option[DateTime], min: Option[Double],
                                       max: Option[Double], value: Option[Double], measuresCount: Int,
                                       allMeasuresCount: Int)
