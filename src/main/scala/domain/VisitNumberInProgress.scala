/*
 * Turns a database row's codepiezometre and nullable visitNumber columns into a
 * VisitNumberInProgress via an anorm row parser.
 */
package domain

import anorm.SqlParser._
import anorm.~

case class VisitNumberInProgress(
  code: Int,
  visitNumber: Option[Int]=None
)

object VisitNumberInProgress {
  def parser = {
    get[Int]("codepiezometre") ~
      get[Option[Int]]("visitNumber") map { case code ~ visitNumber =>
        VisitNumberInProgress(code, visitNumber)
      }
  }
}
