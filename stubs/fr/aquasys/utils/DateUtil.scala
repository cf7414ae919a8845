// Stand-in for the outside library fr.aquasys (date text), written from its callers.
package fr.aquasys.utils

import org.joda.time.DateTime

object DateUtil {
  def getDate(date: DateTime): String = date.toString("dd/MM/yyyy HH:mm:ss")
}
