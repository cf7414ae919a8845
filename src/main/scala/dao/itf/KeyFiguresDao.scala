/*
 * Declares listing of table names and counting of measures per table; Guice binds it by default to
 * AnormKeyFiguresDao.
 */
package dao.itf

import com.google.inject.ImplementedBy

@ImplementedBy(classOf[dao.AnormKeyFiguresDao])
trait KeyFiguresDao {

  def getTables(): Seq[String]

  def getMeasureCount(tableName: String): Int

}
