// Stand-in for the outside library fr.aquasys (threshold reached by a value), written from its callers.
package fr.aquasys.utils

import fr.aquasys.daeau.station.threshold.StationThreshold

object ThresholdUtil {
  /** Name and colour of the furthest threshold the value crosses: upwards for overrun thresholds, downwards otherwise. */
  def getThresholdName(thresholds: Seq[StationThreshold], value: Option[Double]): (Option[String], Option[String]) = {
    val crossed = value.toSeq.flatMap(v => thresholds.filter(t => t.value.exists(tv =>
      if (isOverrun(t)) v >= tv else v <= tv)))
    crossed.sortBy(t => if (isOverrun(t)) -t.value.get else t.value.get).headOption
      .map(t => (t.name, t.htmlColor)).getOrElse((None, None))
  }

  private def isOverrun(t: StationThreshold) = t.isOverrunThreshold.exists(o => o == "1" || o.equalsIgnoreCase("true"))
}
