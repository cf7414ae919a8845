// Stand-in for the outside library fr.aquasys (rounding), written from its callers.
package fr.aquasys.utils

object MathUtil {
  def roundAt(precision: Int)(value: Double): Double = BigDecimal(value).setScale(precision, BigDecimal.RoundingMode.HALF_UP).toDouble

  def roundAt2(value: Double): Double = roundAt(2)(value)
}
