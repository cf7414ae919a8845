/*
 * Builds PrevisionalVisitNumber values from SQL result rows with an anorm parser that combines two
 * columns.
 */
package domain

import anorm.SqlParser._
import anorm.~

case class PrevisionalVisitNumber(
  code: Int,
  previsionalVisitNumber: Option[Int]=None
)

object PrevisionalVisitNumber {
  def parser = {
    get[Int]("codepiezometre") ~
      get[Option[Int]]("nbtournees") map { case code ~ previsionalVisitNumber =>
        PrevisionalVisitNumber(code, previsionalVisitNumber)
      }
  }
}
