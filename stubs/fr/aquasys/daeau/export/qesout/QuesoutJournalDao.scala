// Stand-in for the outside library fr.aquasys (daeau Qesout export journal DAO), written from its callers.
package fr.aquasys.daeau.export.qesout

import java.sql.Connection
import javax.inject.Inject

import anorm.SqlStringInterpolation
import com.google.inject.ImplementedBy
import org.joda.time.DateTime
import play.api.db.Database

@ImplementedBy(classOf[AnormQuesoutJournalDao])
trait QuesoutJournalDao {
  def updateJournalWithHistoricWC(stationId: Int, user: String, comment: String, date: Option[DateTime], exported: Boolean)
                                 (implicit c: Connection): Int
}

class AnormQuesoutJournalDao @Inject()(database: Database) extends QuesoutJournalDao {
  override def updateJournalWithHistoricWC(stationId: Int, user: String, comment: String, date: Option[DateTime], exported: Boolean)
                                          (implicit c: Connection): Int =
    SQL"""insert into quesout_journal (codestation, datemaj, loginmaj, commentaire, exporte)
          values ($stationId, ${date.getOrElse(new DateTime()).toDate}, $user, $comment, $exported)""".executeUpdate()
}
