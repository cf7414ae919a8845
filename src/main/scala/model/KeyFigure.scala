/*
 * A value and its title, written to JSON under those keys.
 */
package model

import play.api.libs.json.{Json, Writes}

case class KeyFigure(value: String, title: String)

object KeyFigure {
  implicit val keyFigureWrites: Writes[KeyFigure] = Json.writes[KeyFigure]
}
