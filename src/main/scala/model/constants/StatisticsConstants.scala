/*
 * Holds three implicit string labels for maximum, minimum and average statistics.
 */
package model.constants

object StatisticsConstants {
  implicit val MAXIMUM = "MAXIMUM"
  implicit val MINIMUM = "MINIMUM"
  implicit val AVERAGE = "AVERAGE"
}
