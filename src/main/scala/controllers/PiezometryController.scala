/*
 * Routes piezometry RPC requests to methods on injected sub-controllers, acting as one dispatch
 * table for the piezometry RPC queue. Through initRPC2 the class hands its RPC2 parent four
 * things: the Play configuration, the queue routing key PIEZOMETRY_RPC, the RPC exchange and a
 * list of routes. Each route wraps one sub-controller method in a lambda. Every lambda has the
 * same four parameters (message JSON, headers, module, user) and returns a String, so the caller
 * can treat all handlers the same way. The class keeps no state of its own beyond the injected
 * controllers that the lambdas capture.
 */
package controllers

import javax.inject.{Inject, Singleton}

import caldeZo.{ChartMeasureController, CaldeZoInput}
import nortara.CorrectV6Controller
import fr.aquasys.daeau.piezometry.domain.input.PiezometerMeasureInput.{piezometerMeasureInputRead, piezometerTypedMeasureInputRead}
import domain.{EventIntervention, Piezometer, PiezometerCampaign, PiezometerEvent}
import domain.PiezometerCampaign.piezometerCampaignsReads
import domain.PiezometerEvent.codeCampaignRead
import domain.input.{EventInterventionFields, PiezometerEventInput, PiezometerPurgeMeasuresInput}
import domain.input.EventInput.userRead
import domain.input.EventWithDiagnosticInput.{piezometerEventDiagnosticRead, piezometerIdEventDiagnosticRead}
import domain.links.PiezometerNetworkLink
import domain.links.PiezometerNetworkLink.networkRead
import domain.output.EventReplacementAction.remplacementActionsRead
import fr.aquasys.daeau.piezometry.chartOptions.PiezometerChartOptions.piezometerChartOptionsRead
import fr.aquasys.daeau.piezometry.model.measure.PiezometerMeasureData.piezometerTypeRead
import fr.aquasys.rabbitmq.api.RoutingStore.RPC_EXCHANGE
import fr.aquasys.rabbitmq.api._
import fr.aquasys.rabbitmq.api.constant.PiezometryRouting
import fr.aquasys.utils.CommonReadUtil._
import fr.aquasys.utils.EventUtil.eventIdAndStationIdAndEmailRead
import prideVia.PrideViaController
import play.api.Configuration
import play.api.libs.json.JsValue
import situation.SituationController
import situation.PiezometerSituation.situationTypeRead

@Singleton
class PiezometryController @Inject ()()(implicit campaignController:              CampaignController,
                                      measureController:               MeasureController,
                                      sampleMeasureController:         SampleMeasureController,
                                      keyFiguresController:            KeyFiguresController,
                                      eventController:                 EventController,
                                      networkController:               NetworkController,
                                      situationController:             SituationController,
                                      piezometerThresholdController:   PiezometerThresholdController,
                                      piezometerChartOptionsController: PiezometerChartOptionsController,
                                      piezometerController:            PiezometerController,
                                      problemSolutionController:       ProblemSolutionController,
                                      chartMeasureController:          ChartMeasureController,
                                      iaEauController:                 IAEauController,
                                      prideViaController:              PrideViaController,
                                      linksController:                 LinksController,
                                      correctV6Controller:             CorrectV6Controller,
                                      configuration:                   Configuration)
  extends RPC2 {

  // Each route: handler, routing key, class of the expected message reads, options
  override def initRPC2(): (Configuration, String, String, Seq[((JsValue, Map[String, Any], String, String) => String, String, Option[Class[_]], Option[AquaparcOptions])]) = {
    (configuration, PiezometryRouting.PIEZOMETRY_RPC, RPC_EXCHANGE, Seq(
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        campaignController.getPiezometerCampaigns(message, headers, module, user), PiezometryRouting.PIEZOMETER_CAMPAIGN_ALL_READ, None, None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        piezometerController.getPiezometerStationDataWithCampaignsAndEvents(message, headers, module, user), PiezometryRouting.PIEZOMETER_STATION_DATA_CAMPAIGNS_EVENTS_READ, Some(piezometerController.piezometerParamsUserReads.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        campaignController.getPiezometerCampaign(message, headers, module, user), PiezometryRouting.PIEZOMETER_SINGLE_CAMPAIGN_READ, Some(piezometerCampaignsReads.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        campaignController.createPiezometerCampaign(message, headers, module, user), PiezometryRouting.PIEZOMETER_CAMPAIGN_CREATE, Some(PiezometerCampaign.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        campaignController.getProgressCampaign(message, headers, module, user), PiezometryRouting.PIEZOMETER_CAMPAIGN_PROGRESS, Some(piezometerCampaignsReads.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        campaignController.getAllProgressCampaign(message, headers, module, user), PiezometryRouting.PIEZOMETER_CAMPAIGN_ALL_PROGRESS, None, None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        campaignController.getCurrentPiezometerCampaigns(message, headers, module, user), PiezometryRouting.PIEZOMETER_CURRENT_CAMPAIGN_ALL_READ, None, None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        campaignController.getCompletedPiezometerCampaigns(message, headers, module, user), PiezometryRouting.PIEZOMETER_COMPLETED_CAMPAIGN_ALL_READ, None, None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        campaignController.getPiezometerCampaignsByStation(message, headers, module, user), PiezometryRouting.PIEZOMETER_CAMPAIGN_READ, Some(piezometerCampaignsReads.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        linksController.getAllContributorLinks(message, headers, module, user), PiezometryRouting.PIEZOMETER_MEASUREMODE_ALL_READ, Some(userModuleReads.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        chartMeasureController.hasSeveralDataPerDay(message, headers, module, user),
        PiezometryRouting.PIEZOMETER_HAS_SEVERAL_DATA_READ, Some(chartMeasureController.hasSeveralDataPerDayReads.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        chartMeasureController.getCaldeZo(message, headers, module, user),
        PiezometryRouting.PIEZOMETER_CHART_MEASURES_READ, Some(CaldeZoInput.format.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        measureController.getBruteMeasures(message, headers, module, user), PiezometryRouting.PIEZOMETER_MEASURE_BRUTE_READ, Some(measureController.piezometerDatesRead.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        measureController.getMeasuresStats(message, headers, module, user), PiezometryRouting.PIEZOMETER_MEASURE_STATISTICS_GENERAL_READ, Some(idReads.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        sampleMeasureController.getSampleMeasures(message, headers, module, user), PiezometryRouting.PIEZOMETER_SAMPLE_MEASURE_READ, Some(Piezometer.piezometerRead.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        keyFiguresController.getKeyFigures(message, headers, module, user), PiezometryRouting.PIEZOMETER_KEYFIGURES, None, None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        eventController.getAllEvents(message, headers, module, user), PiezometryRouting.PIEZOMETER_EVENTS_ALL_READ, Some(eventController.eventTypeReads.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        eventController.getInterventionEvents(message, headers, module, user), PiezometryRouting.PIEZOMETER_INTERVENTION_EVENTS_ALL_READ, Some(EventInterventionFields.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        eventController.getEvents(message, headers, module, user), PiezometryRouting.PIEZOMETER_EVENT_ALL_READ, Some(Piezometer.piezometerRead.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        eventController.getEventLastReplacementActions(message, headers, module, user), PiezometryRouting.PIEZOMETER_EVENT_REPLACEMENT_ACTIONS_READ, Some(remplacementActionsRead.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        eventController.addEvent(message, headers, module, user), PiezometryRouting.PIEZOMETER_EVENT_CREATE, Some(PiezometerEventInput.piezometerEventReads.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        eventController.createEventWithDiagnostic(message, headers, module, user), PiezometryRouting.PIEZOMETER_EVENT_DIAGNOSTIC_CREATE, Some(piezometerEventDiagnosticRead.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        eventController.updateEvent(message, headers, module, user), PiezometryRouting.PIEZOMETER_EVENT_UPDATE, Some(PiezometerEvent.piezometerEventReads.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        eventController.updateEventWithDiagnostic(message, headers, module, user), PiezometryRouting.PIEZOMETER_EVENT_DIAGNOSTIC_UPDATE, Some(piezometerIdEventDiagnosticRead.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        eventController.deleteEvent(message, headers, module, user), PiezometryRouting.PIEZOMETER_EVENT_DELETE, Some(PiezometerEventInput.piezometerEventReads.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        eventController.getEvent(message, headers, module, user), PiezometryRouting.PIEZOMETER_EVENT_READ, Some(eventController.piezometerEventReads.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        eventController.publishEvent(message, headers, module, user), PiezometryRouting.PIEZOMETER_EVENT_FACEBOOK_PUBLISH, Some(userRead.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        eventController.getEventsByCampaign(message, headers, module, user), PiezometryRouting.PIEZOMETER_EVENT_BY_CAMPAIGN_ALL_READ, Some(codeCampaignRead.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        eventController.getEventsToClose(message, headers, module, user), PiezometryRouting.PIEZOMETER_EVENT_TO_CLOSE, None, None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        eventController.sendByMail(message, headers, module, user), PiezometryRouting.PIEZOMETRY_EVENT_SEND_BY_MAIL, Some(eventIdAndStationIdAndEmailRead.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        situationController.getSituationLastMeasures(message, headers, module, user), PiezometryRouting.PIEZOMETER_LAST_MEASURES_READ, Some(idsRead.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        situationController.getPiezometerTypeSituations(message, headers, module, user), PiezometryRouting.PIEZOMETER_SITUATION_TYPE_READ, Some(situationTypeRead.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        situationController.getPiezometersSituation(message, headers, module, user), PiezometryRouting.PIEZOMETER_SITUATION_READ, Some(situationController.longIdsRead.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        situationController.getPiezometerDaysSituations(message, headers, module, user), PiezometryRouting.PIEZOMETER_SITUATION_DAYS_READ, Some(situationTypeRead.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        prideViaController.prideVia(message, headers, module, user), PiezometryRouting.PIEZOMETER_OBSERVATORY_FOLLOW, Some(prideViaController.idsUserRead.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        measureController.getPiezometryDataTypes(message, headers, module, user), PiezometryRouting.PIEZOMETER_DATA_TYPES_ALL_READ, None, None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        measureController.getPiezometerMeasuresWithType(message, headers, module, user), PiezometryRouting.PIEZOMETER_MEASURE_TYPE_ALL_READ, Some(piezometerTypeRead.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        networkController.getLinks(message, headers, module, user), PiezometryRouting.PIEZOMETER_NETWORK_LINK_ALL_READ, Some(userModuleReads.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        networkController.getPiezometerNetworkLinks(message, headers, module, user), PiezometryRouting.PIEZOMETER_NETWORK_LINK_READ, Some(PiezometerNetworkLink.piezometerRead.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        networkController.getNetworkLinks(message, headers, module, user), PiezometryRouting.PIEZOMETER_NETWORK_LINK_ID_READ, Some(networkRead.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        measureController.updatePiezometerTypedMeasures(message, headers, module, user), PiezometryRouting.PIEZOMETER_MEASURES_TYPE_UPDATE, Some(piezometerTypedMeasureInputRead.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        measureController.deletePiezometerTypedMeasures(message, headers, module, user), PiezometryRouting.PIEZOMETER_MEASURES_TYPE_DELETE, Some(piezometerTypedMeasureInputRead.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        measureController.updatePiezometerRawMeasures(message, headers, module, user), PiezometryRouting.PIEZOMETER_MEASURES_RAW_UPDATE, Some(piezometerMeasureInputRead.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        measureController.replacePiezometerRawMeasures(message, headers, module, user), PiezometryRouting.PIEZOMETER_MEASURES_RAW_REPLACE, Some(measureController.replaceMeasureInputRead.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        measureController.resetPiezometerMeasures(message, headers, module, user), PiezometryRouting.PIEZOMETER_MEASURES_TYPE_RESET, Some(measureController.piezometerDatesUserRead.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        measureController.purgePiezometerAllMeasures(message, headers, module, user), PiezometryRouting.PIEZOMETER_MEASURES_RAW_DELETE, Some(PiezometerPurgeMeasuresInput.piezometerPurgeMeasuresFormat.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        measureController.getPiezoLinkedMeasures(message, headers, module, user), PiezometryRouting.PIEZOMETER_LINKED_MEASURES_READ, Some(measureController.piezoIdOccurenceRead.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        measureController.getPiezoLinkedPrel(message, headers, module, user), PiezometryRouting.PIEZOMETER_LINKED_PREL_READ, Some(measureController.piezoIdsOccurenceRead.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        measureController.getPiezosLinkedPrel(message, headers, module, user), PiezometryRouting.PIEZOMETERS_LINKED_PREL_READ, Some(idsRead.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        piezometerThresholdController.getPiezometerThreshold(message, headers, module, user), PiezometryRouting.PIEZOMETER_THRESHOLD_READ, Some(idReads.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        piezometerThresholdController.getAllPiezometerThresholds(message, headers, module, user), PiezometryRouting.PIEZOMETER_THRESHOLD_ALL_READ, Some(piezometerThresholdController.displayCoteRead.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        piezometerThresholdController.updatePiezometerThresholds(message, headers, module, user), PiezometryRouting.PIEZOMETER_THRESHOLD_UPDATE, Some(piezometerThresholdController.thresholdInputRead.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        piezometerChartOptionsController.getPiezometerChartOptions(message, headers, module, user), PiezometryRouting.PIEZOMETER_OPTIONS_READ, Some(piezometerChartOptionsRead.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        piezometerChartOptionsController.updatePiezometerChartOptions(message, headers, module, user), PiezometryRouting.PIEZOMETER_OPTIONS_UPDATE, Some(piezometerChartOptionsController.chartOptionsInputRead.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        piezometerController.getPiezometerChartLandmarks(message, headers, module, user), PiezometryRouting.PIEZOMETER_CHART_LANDMARKS_READ, Some(piezometerController.chartLandmarksRead.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        correctV6Controller.dispatcher(message, headers, module, user), PiezometryRouting.PIEZOMETER_DATATYPE_CORRECT_V6, Some(piezometerController.chartLandmarksRead.getClass), None),

      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        iaEauController.getModels(message, headers, module, user), PiezometryRouting.PIEZOMETER_MODEL_READ, Some(idReads.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        iaEauController.setModels(message, headers, module, user), PiezometryRouting.PIEZOMETER_MODEL_SET, Some(iaEauController.setReads.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        iaEauController.deleteModel(message, headers, module, user), PiezometryRouting.PIEZOMETER_MODEL_DELETE, Some(iaEauController.modelReads.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        iaEauController.updateModel(message, headers, module, user), PiezometryRouting.PIEZOMETER_MODEL_UPDATE, Some(iaEauController.modelReads.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        iaEauController.createModel(message, headers, module, user), PiezometryRouting.PIEZOMETER_MODEL_INSERT, Some(iaEauController.modelReads.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        iaEauController.launchModel(message, headers, module, user), PiezometryRouting.PIEZOMETER_MODEL_LAUNCH, Some(iaEauController.modelReads.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        iaEauController.getMeteoNappesModelId(message, headers, module, user), PiezometryRouting.PIEZOMETER_MODEL_METEO_NAPPES_ID_READ, Some(idReads.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        iaEauController.getCalculatedMeasures(message, headers, module, user), PiezometryRouting.PIEZOMETER_MODEL_MEASURES_READ, Some(idReads.getClass), None),
     ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        iaEauController.getModelResultDates(message, headers, module, user), PiezometryRouting.PIEZOMETER_MODEL_RESULTS_DATES, Some(iaEauController.resultDatesRead.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        iaEauController.getPredMeasuresStats(message, headers, module, user), PiezometryRouting.PIEZOMETER_PRED_STATS_READ, Some(idReads.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        iaEauController.getPredMeasuresWithHorizon(message, headers, module, user), PiezometryRouting.PIEZOMETER_PRED_MEASURES_WITHHORIZON_READ, Some(iaEauController.predWithHorizonRead.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        piezometerController.dataTypeRecalculateNGF(message, headers, module, user), PiezometryRouting.PIEZOMETER_DATATYPE_RECALCULATE_NGF, Some(idAndUserReads.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        piezometerController.dataTypeRecalculateVolumes(message, headers, module, user), PiezometryRouting.PIEZOMETER_DATATYPE_RECALCULATE_VOLUMES, Some(idAndUserReads.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        problemSolutionController.getAllDiagnostic(message, headers, module, user), PiezometryRouting.PIEZOMETER_DIAGNOSTIC_ALL_READ, None, None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        problemSolutionController.getAllLinkMateriel(message, headers, module, user), PiezometryRouting.PIEZOMETER_DIAGNOSTIC_LINK_MATERIAL_ALL_READ, None, None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        problemSolutionController.getAllLinkEventType(message, headers, module, user), PiezometryRouting.PIEZOMETER_DIAGNOSTIC_LINK_EVENT_TYPE_ALL_READ, None, None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        problemSolutionController.getAllSolution(message, headers, module, user), PiezometryRouting.PIEZOMETER_SOLUTION_ALL_READ, None, None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        problemSolutionController.getAllProblemSolution(message, headers, module, user), PiezometryRouting.PIEZOMETER_PROBLEM_SOLUTION_ALL_READ, None, None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        problemSolutionController.getActions(message, headers, module, user), PiezometryRouting.PIEZOMETER_SOLUTION_READ, Some(EventIntervention.piezometerEventReads.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        problemSolutionController.getAllActions(message, headers, module, user), PiezometryRouting.PIEZOMETER_ACTION_ALL_READ, Some(EventIntervention.piezometerReads.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        problemSolutionController.getAllEventsAction(message, headers, module, user), PiezometryRouting.PIEZOMETER_EVENTS_ACTION_ALL_READ, None, None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        eventController.getCauseInterventions(message, headers, module, user), PiezometryRouting.PIEZOMETER_CAUSE_INTERVENTION_READ, Some(eventController.causeInterventionRead.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        eventController.insertCauseInterventions(message, headers, module, user), PiezometryRouting.PIEZOMETER_CAUSE_INTERVENTION_INSERT, Some(eventController.causeInterventionInsertRead.getClass), None),
      ((message: JsValue, headers: Map[String, Any], module: String, user: String) =>
        eventController.deleteCauseInterventions(message, headers, module, user), PiezometryRouting.PIEZOMETER_CAUSE_INTERVENTION_DELETE, Some(eventController.causeInterventionRead.getClass), None)
    ))}
}
