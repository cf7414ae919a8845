/*
 * Defines an all-optional threshold record that copies a StationThreshold's fields and adds two
 * values, NGF and depth, supplied by the caller. The companion's fromStationThreshold builds the
 * record, and its implicit format serialises it to and from JSON.
 */
package domain.output

import ai.x.play.json.{Jsonx, NameEncoder}
import ai.x.play.json.Encoders.encoder
import fr.aquasys.daeau.station.threshold.StationThreshold
import play.api.libs.json.Format

/**
 * Every field defaults to None, so a record can be constructed with any subset of values set.
 */
case class PiezoThreshold(
                           id: Option[Double] = None,
                           code: Option[String] = None,
                           name: Option[String] = None,
                           value: Option[Double] = None,
                           color: Option[Double] = None,
                           stroke: Option[Double] = None,
                           isOverrunThreshold: Option[String] = None,
                           month01: Option[Double] = None,
                           month02: Option[Double] = None,
                           month03: Option[Double] = None,
                           month04: Option[Double] = None,
                           month05: Option[Double] = None,
                           month06: Option[Double] = None,
                           month07: Option[Double] = None,
                           month08: Option[Double] = None,
                           month09: Option[Double] = None,
                           month10: Option[Double] = None,
                           month11: Option[Double] = None,
                           month12: Option[Double] = None,
                           dataType: Option[String] = None,
                           htmlColor: Option[String] = None,
                           NGF: Option[Double] = None,
                           depth: Option[Double] = None)

object PiezoThreshold {
  /**
   * The class has 23 fields, past the 22-field limit of play-json's own format macro, so
   * Jsonx.formatAuto derives the format instead.
   */
  implicit val format: Format[PiezoThreshold] = Jsonx.formatAuto[PiezoThreshold]
  /**
   * Arguments are positional, so their order must match the field order; many neighbours share a
   * type, so a swapped pair would still compile. The first 21 fields come from s unchanged, while
   * NGF and depth come from sNGF and sdepth.
   */
  def fromStationThreshold(s: StationThreshold, sNGF : Option[Double], sdepth : Option[Double]): PiezoThreshold = PiezoThreshold(
    s.id,
    s.code,
    s.name,
    s.value,
    s.color,
    s.stroke,
    s.isOverrunThreshold,
    s.month01,
    s.month02,
    s.month03,
    s.month04,
    s.month05,
    s.month06,
    s.month07,
    s.month08,
    s.month09,
    s.month10,
    s.month11,
    s.month12,
    s.dataType,
    s.htmlColor,
    sNGF,
    sdepth
  )
}
