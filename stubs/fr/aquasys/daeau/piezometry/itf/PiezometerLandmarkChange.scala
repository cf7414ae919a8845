// Stand-in for the outside library fr.aquasys (daeau landmark change / NGF recalculation), written from its callers.
package fr.aquasys.daeau.piezometry.itf

import java.sql.Connection
import javax.inject.Inject

import anorm.SqlStringInterpolation
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.piezometry.model.PiezometerLinks
import play.api.db.Database

@ImplementedBy(classOf[AnormPiezometerLandmarkChange])
trait PiezometerLandmarkChange {
  def changeLandmarkForPiezo(links: PiezometerLinks, user: String, typeId: Int, recalculateLandmarksOnly: Boolean)
                            (implicit c: Connection): Unit
}

class AnormPiezometerLandmarkChange @Inject()(database: Database) extends PiezometerLandmarkChange {
  override def changeLandmarkForPiezo(links: PiezometerLinks, user: String, typeId: Int, recalculateLandmarksOnly: Boolean)
                                     (implicit c: Connection): Unit = {
    // Each landmark rules from its start to the next one's; it stores its height and altitude on the measures and, unless
    // recalculateLandmarksOnly, rewrites their NGF = (height + altitude) - depth (measures entered in cote 1 keep their NGF).
    val landmarks = links.landmarks.filter(_.startDate.isDefined).sortBy(_.startDate.get.getMillis)
    val ngf = !recalculateLandmarksOnly
    landmarks.zip(landmarks.drop(1).map(_.startDate.map(_.toDate)) :+ None).foreach { case (l, end) =>
      links.altimetrySystems.find(a => a.startDate.isDefined && a.startDate.map(_.getMillis) == l.altimetrySystemDate.map(_.getMillis))
        .foreach { alt =>
          val (height, altitude) = (l.height.getOrElse(0d), alt.altitude.getOrElse(0d))
          SQL"""update chroniques_brutes set repere = $height, referencealtimetrique = $altitude, datemaj = now(), loginmaj = $user,
                  valeurngf = case when $ngf and coalesce(cotechronique, 2) <> 1 and valeurmesure is not null
                    then round(($height + $altitude - valeurmesure)::numeric, 2) else valeurngf end,
                  valeurngfcorrigee = case when $ngf and coalesce(cotechronique, 2) <> 1 and valeurngfcorrigee is not null
                    then round(($height + $altitude - valeurmesurecorrigee)::numeric, 2) else valeurngfcorrigee end
                where codepiezometre = ${links.id} and typeid = $typeId and datemesure >= ${l.startDate.get.toDate}
                  and ($end::timestamp is null or datemesure < $end)""".executeUpdate()
        }
    }
  }
}
