// Stand-in for the outside library fr.aquasys (daeau administration parameter model), written from its callers.
package fr.aquasys.daeau.administration.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

case class SieauParameters(parameter: String, value: Option[String])

object SieauParameters {
  val parser: RowParser[SieauParameters] = (get[String]("identifiant") ~ get[Option[String]]("valeur")).map {
    case parameter ~ value => SieauParameters(parameter, value)
  }
}
