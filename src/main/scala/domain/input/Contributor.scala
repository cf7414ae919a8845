package domain.input

import play.api.libs.json.{Format, Json}

/**
 * A contributor record of the referential service.
 */
case class Contributor(id: Int, name: Option[String])

object Contributor {
  implicit val contributorFormat: Format[Contributor] = Json.format[Contributor]
}
