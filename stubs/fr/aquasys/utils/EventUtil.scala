// Stand-in for the outside library fr.aquasys (event reads and labels), written from its callers.
package fr.aquasys.utils

import play.api.libs.functional.syntax._
import play.api.libs.json.{JsPath, Reads}

object EventUtil {
  val eventIdAndStationIdAndEmailRead: Reads[(Int, Int, Seq[String])] = (
    (JsPath \ "eventId").read[Int] and
      (JsPath \ "stationId").read[Int] and
      (JsPath \ "emails").read[Seq[String]]).tupled

  private val labels = Map("C" -> "Commentaire", "P" -> "Préventif", "S" -> "Surveillance")

  def getEventLabelByMnemonique(mnemonique: String): String = labels.getOrElse(mnemonique, mnemonique)
}
