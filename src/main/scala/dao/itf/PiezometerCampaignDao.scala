/*
 * Reads, filters and creates piezometer campaigns and their stations, keyed by Double campaign
 * ids. Guice injects AnormPiezometerCampaignDao unless another binding is given.
 * getOutputCampaignStation is the only method here that takes an implicit Connection, so its
 * callers must already hold an open one.
 */
package dao.itf

import java.sql.Connection

import com.google.inject.ImplementedBy
import domain.{CampaignStation, PiezometerCampaign, PiezometerCampaignWithStationsAndEvents, PiezometerCampaignsWithStationsAndEvents}
import model.output.CampaignStationOutput

/**
  * DAO managing piezometer campaigns
  */
@ImplementedBy(classOf[dao.AnormPiezometerCampaignDao])
trait PiezometerCampaignDao {

  def getPiezometerCampaigns(): Seq[PiezometerCampaign]

  def getPiezometerCampaignsWithStationsAndEvents(): PiezometerCampaignsWithStationsAndEvents

  /**
   * Runs on the caller's connection, so it shares that caller's transaction rather than opening
   * its own.
   */
  def getOutputCampaignStation(station: CampaignStation)(implicit c: Connection): CampaignStationOutput

  /**
   * Yields None when no campaign has this id.
   */
  def getPiezometerCampaign(id: Double): Option[PiezometerCampaignWithStationsAndEvents]

  def getCurrentPiezometerCampaigns(): Seq[PiezometerCampaign]

  def getCompletedPiezometerCampaigns(): Seq[PiezometerCampaign]

  def getPiezometerCampaignsByStation(id: Double): Seq[PiezometerCampaign]

  def createPiezometerCampaign(piezometerCampaign: PiezometerCampaign): (Double, Int)

  def getCampaignStations(id: Double): Seq[CampaignStation]

}
