/*
 * Turns one link row into a case class with an anorm parser. A null station code makes the row
 * fail, while a null contributor or internal reference becomes None.
 */
package domain.links

import anorm.{RowParser, ~}
import anorm.SqlParser.get

/**
 * A row of lien_piezo_intervenants (station <-> contributor).
 */
case class PiezometerContributorLink(idStation: Double, idContributor: Option[Int], internalReference: Option[String])

object PiezometerContributorLink {
  val parser: RowParser[PiezometerContributorLink] = {
    get[Double]("codepiezometre") ~
    get[Option[Int]]("codeintervenant") ~
    get[Option[String]]("referenceinterne") map {
      case idStation~idContributor~internalReference => PiezometerContributorLink(idStation, idContributor, internalReference)
    }
  }
}
