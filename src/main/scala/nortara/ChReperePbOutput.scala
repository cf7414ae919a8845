/*
 * Holds one station's measure series before and after correction, with its landmarks and altimetry
 * systems, and provides a JSON Format so the record can be read from or written to JSON.
 */
package nortara

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.daeau.station.links.altimetrySystem.AltimetrySystem
import fr.aquasys.daeau.station.links.landmark.Landmark
import play.api.libs.json.Format

case class ChReperePbOutput (stationId: Int, actualMeasures: Seq[Seq[Double]], correctedMeasures: Seq[Seq[Double]], datesReperes: Seq[Double],
                             decalageRepere: Option[Double], probaRepere: Option[String], diffCoteDernierRepere: Double, diffCorrection: Double, lastCote: Double,
                             v6FirstProf: Option[Double], correctedFirstProf: Double, notCorrectedFirst: Double, reperes: Seq[Landmark], sysAltis: Seq[AltimetrySystem])

object ChReperePbOutput{
  /**
   * The Format is derived from the constructor fields. The imported encoder supplies JSON key
   * names, and the derivation only compiles if implicit Formats for Landmark and AltimetrySystem
   * can be found.
   */
  implicit val format: Format[ChReperePbOutput] = Jsonx.formatCaseClass[ChReperePbOutput]
}
