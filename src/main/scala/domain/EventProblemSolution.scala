/*
 * Pairs a problem code with a solution code, read from a database row by an Anorm parser and
 * converted to and from JSON by a derived Play format.
 */
package domain

import play.api.libs.json.Format
import anorm.SqlParser.get
import anorm.~
import anorm.RowParser
import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder

case class EventProblemSolution(codeProblem: Int, codeSolution: Int)

object EventProblemSolution{
   def parser: RowParser[EventProblemSolution] =
    // The column is named codeprobleme, unlike the field, so this parser maps it onto codeProblem.
    get[Int]("codeprobleme") ~
      get[Int]("codesolution") map {
      case codeProblem ~ codeSolution =>
        EventProblemSolution(codeProblem, codeSolution)
    }

  implicit val eventProblemSolutionFormat: Format[EventProblemSolution] = Jsonx.formatCaseClass[EventProblemSolution]
}
