/*
 * Holds one station's measure series, both as measured and as corrected, with their landmark
 * dates, landmarks and altimetry systems, and derives a Play JSON Format for it.
 */
package nortara

import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import fr.aquasys.daeau.station.links.altimetrySystem.AltimetrySystem
import fr.aquasys.daeau.station.links.landmark.Landmark
import play.api.libs.json.Format

/**
  * JSON description for ShowPbV6Output
  */
case class ShowPbV6Output(stationId: Int,
                          actualMeasures: Seq[Seq[Double]],
                          correctedMeasures: Seq[Seq[Double]],
                          datesReperes: Seq[Double],
                          reperes: Seq[Landmark],
                          sysAltis: Seq[AltimetrySystem])

object ShowPbV6Output {
    /**
     * Jsonx derives reads and writes from the field list, so implicit Formats for Landmark and
     * AltimetrySystem must be in scope.
     */
    implicit val format: Format[ShowPbV6Output] = Jsonx.formatCaseClass[ShowPbV6Output]
}
