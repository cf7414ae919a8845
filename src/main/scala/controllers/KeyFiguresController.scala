/*
 * Reports key figures as a JSON list with one entry: the measure count summed over every table the
 * DAO lists.
 */
package controllers

import javax.inject.Inject

import dao.itf.KeyFiguresDao
import model.KeyFigure
import play.api.libs.json.{JsValue, Json}

class KeyFiguresController @Inject() (implicit keyFigureDao: KeyFiguresDao) {

  def getKeyFigures(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {

    val tables = keyFigureDao.getTables()
    // Runs one count query per table, and an empty table list sums to 0.
    val measures = (for (table <- tables) yield keyFigureDao.getMeasureCount(table)).sum
    val keyFigureMeasures = KeyFigure(measures.toString, "measures")

    val result = keyFigureMeasures :: List()
    Json.toJson(result).toString()
  }
}
