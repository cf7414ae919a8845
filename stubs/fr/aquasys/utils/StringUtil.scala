// Stand-in for the outside library fr.aquasys (SQL lists and JSON text), written from its callers.
package fr.aquasys.utils

import play.api.libs.json.{JsValue, Json}

object StringUtil {
  def inList(values: Seq[Int]): String = values.mkString(",")

  def inListStr(values: Seq[String]): String = values.map(v => "'" + v.replace("'", "''") + "'").mkString(",")

  def stringify(value: JsValue): String = Json.stringify(value)
}
