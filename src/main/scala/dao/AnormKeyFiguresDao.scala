/*
 * Lists the table names that match one naming pattern while leaving out two suffix patterns, and
 * counts the rows in a named table. The patterns and the table name are written into the SQL text,
 * not bound as parameters.
 */
package dao

import dao.itf.KeyFiguresDao
import fr.aquasys.rabbitmq.util.LogUtil
import javax.inject.Inject
import play.api.db.Database
import anorm._

class AnormKeyFiguresDao @Inject() (implicit logUtil: LogUtil, database: Database)
  extends KeyFiguresDao {

  override def getTables(): Seq[String] = {
    val likeTable: String = "pz_0%"
    // Destructures a two-element list into the two exclusion patterns; the match fails only if the
    // list length changes.
    val (data :: brute :: Nil) = List("%_data", "%_brute")
    database.withConnection { implicit c =>
      // '#$' inserts the patterns literally instead of binding them
      SQL"select table_name from information_schema.tables where table_name like '#$likeTable' and table_name not like '#$brute' and table_name not like '#$data'"
        .as(SqlParser.scalar[String].*)
    }
  }

  override def getMeasureCount(tableName: String): Int = {
    val quotedTable = quoteIdentifier(tableName)
    database.withConnection { implicit c =>
      SQL"select count(*) from #$quotedTable".as(SqlParser.scalar[Int].single)
    }
  }

  /**
   * Wraps the name in double quotes and doubles any inner quote, so a"b becomes "a""b".
   */
  private def quoteIdentifier(name: String): String =
    "\"" + name.replace("\"", "\"\"") + "\""
}
