/*
 * Reads and writes piezometer event rows in the evenements table, together with their linked rows
 * in evt_interventions, evt_lien_intervention and the mat_*_situations tables. Single reads and
 * single-statement writes each open their own connection through database.withConnection. Writes
 * that touch several tables run inside database.withTransaction, so the event row and its linked
 * rows commit or roll back together. insertEvent and rollBackMaterielSituation take an implicit
 * Connection, which lets those transactional callers reuse the open transaction.
 * getInterventionEvents builds its SQL text at run time from optional filters, and diagnostic
 * actions are written through the injected PiezometerDiagnosticDao.
 */
package dao

import java.sql.Connection
import javax.inject.Inject

import anorm.SqlParser.scalar
import anorm._
import dao.itf.{PiezometerDiagnosticDao, PiezometerEventDao}
import domain._
import domain.input.{EventInterventionFields, EventInterventionInput, PiezometerEventInput}
import domain.output._
import fr.aquasys.utils.StringUtil.{inList, inListStr}
import org.joda.time.DateTime
import play.api.db.Database

/**
 * database supplies every connection and transaction used below;
 * piezometerDiagnosticDao.createActions is called on the implicit connection of the transactions
 * opened in insertWithDiagnostic and updateWithDiagnostic.
 */
class AnormPiezometerEventDao @Inject()(database: Database,
                                        piezometerDiagnosticDao: PiezometerDiagnosticDao) extends PiezometerEventDao {
  /**
   * Joins each event to its piezometre on codepiezometre so every row also carries that station's
   * codebss; with no type filter, every event that has a matching piezometre is returned.
   */
  def getAll(eventType: Option[Seq[String]]): Seq[PiezometerEventOutput] = {
    database.withConnection { implicit c =>
      // Both None and Some(empty) give an empty string, so no "in ()" clause is produced; e.g.
      // Some(Seq("P","S")) appends " and evenements.type in (" plus the inListStr rendering of
      // both values plus ")".
      val typePart = eventType.filter(_.nonEmpty).map(e => " and evenements.type in (" +inListStr(e) + ")").getOrElse("")
      SQL("""SELECT evenements.*, piezometres.codebss FROM evenements, piezometres WHERE evenements.codepiezometre = piezometres.codepiezometre """ +typePart).as(PiezometerEventOutput.parser.*)
    }
  }

  /**
   * Each filter set in eventInterventionFields appends a join and/or a condition; unset or empty
   * filters add nothing, so an empty fields object returns every event with its aggregated
   * interventions and diagnostics.
   */
  override def getInterventionEvents(eventInterventionFields: EventInterventionFields): Seq[InterventionEvent] = {
    database.withConnection(implicit c => {
      // wheres collects conditions that each begin with " and ", and joins collects " left join
      // ..." clauses; both are spliced into the fixed query below, after its own joins and after
      // "where 1=1".
      var wheres = ""
      var joins = ""

      eventInterventionFields.eventTypes.filter(_.nonEmpty).foreach(e =>
        wheres += " and e.type in (" + inListStr(e) + ")"
      )

      // Each pair is (intervention type text, intervention code); single quotes in the type are
      // doubled so it stays inside its SQL literal, and pairs are OR-ed, e.g. Seq(("X", 3)) gives
      // " and ((li.typeintervention = 'X' and li.codeintervention = 3))".
      val causeInterventions = eventInterventionFields.causeInterventions.filter(_.nonEmpty).getOrElse(List())
      if(causeInterventions.nonEmpty) {
        // The li join is added only when this filter is used, because the condition below is its
        // only reference to li.
        joins += " left join evt_lien_intervention li on e.codepiezometre = li.idstation and e.numero = li.idevenement"
        wheres += " and (" + causeInterventions.map(ci => "(li.typeintervention = '" + ci._1.replace("'", "''") + "' and li.codeintervention = " + ci._2 + ")").mkString(" or ") + ")"
      }
      // Matched against ei.diags, the distinct diagnostic codes aggregated per event in the main
      // query, so no extra join is needed; e.g. Seq(4, 7) gives " and (4 = any (ei.diags) or 7 =
      // any (ei.diags))", and events with no diagnostics (null diags) never match.
      val diagnostics = eventInterventionFields.diagnostics.filter(_.nonEmpty).getOrElse(List())
      if(diagnostics.nonEmpty) {
        wheres += " and (" + diagnostics.map(d => d + " = any (ei.diags)").mkString(" or ") + ")"
      }

      // A piezometer may have several lien_piezo_reseaux rows, so this join can repeat an event
      // row; the select distinct in the final query merges those repeats.
      eventInterventionFields.networks.filter(_.nonEmpty).foreach(n => {
        joins += " left join lien_piezo_reseaux r on e.codepiezometre = r.codepiezometre"
        wheres += " and r.codereseau in ("  +inList(n)+ ")"
      })
      eventInterventionFields.stations.filter(_.nonEmpty).foreach(s =>
        wheres += " and e.codepiezometre in (" + inList(s) + ")"
      )
      // The date is written into the text as the string form of a java.util.Date inside quotes;
      // this lower bound is inclusive (>=).
      eventInterventionFields.startDate.foreach(d =>
        wheres += " and e.dateevenement >= '" + d.toDate + "'"
      )
      // Upper bound, also inclusive (<=), built the same way as the start date.
      eventInterventionFields.endDate.foreach(d =>
        wheres += " and e.dateevenement <= '" + d.toDate + "'"
      )

      // The subquery keeps only contributor links whose typeintervenant, cast to text, equals the
      // value stored in parametres under 'contributorTypeAdministrator', so only administrator
      // links can satisfy the codeintervenant filter.
      eventInterventionFields.administrators.filter(_.nonEmpty).foreach(a => {
        joins += " left join (select * from lien_piezo_intervenants where typeintervenant::text = (select valeur from parametres where identifiant = 'contributorTypeAdministrator')) pi on pi.codepiezometre = e.codepiezometre"
        wheres += " and pi.codeintervenant in (" + inList(a) + ")"
      })

      eventInterventionFields.campaigns.filter(_.nonEmpty).foreach(cs =>
        wheres += " and e.codecampagne in (" + inList(cs)  + ")"
      )

      // The seven material joins (equip, cent, div, capt, tel, sim, bat) are added once if any of
      // these three filters is set, because the manufacturer and provider conditions reference all
      // seven aliases and materialType references one of them.
      if(eventInterventionFields.materialType.isDefined
        || eventInterventionFields.manufacturer.isDefined
        || eventInterventionFields.provider.isDefined) {
        // Each subquery pairs a situation row with its material row and keeps typesite = 1; the
        // join then matches the situation's codesite and codeevenement to the event's
        // codepiezometre and numero.
        joins += " left join (select sit.codesite, sit.codeevenement, mat.typeequipement, mat.codefabricant, mat.codefournisseur " +
          "from mat_equipements_situations sit " +
          "left join mat_equipements mat on sit.idequipement = mat.idequipement where typesite = 1) equip on equip.codesite = e.codepiezometre and equip.codeevenement = e.numero"
        joins += " left join (select sit.codesite, sit.codeevenement, mat.type as typecentrale, mat.codefabricant, mat.codefournisseur " +
          "from mat_centrales_situations sit " +
          "left join mat_centrales mat on sit.idcentrale = mat.idcentrale where typesite = 1) cent on cent.codesite = e.codepiezometre and cent.codeevenement = e.numero"
        joins += " left join (select sit.codesite, sit.codeevenement, mat.type as typedivers, mat.codefabricant, mat.codefournisseur " +
          "from mat_divers_situations sit " +
          "left join mat_divers mat on sit.id = mat.id where typesite = 1) div on div.codesite = e.codepiezometre and div.codeevenement = e.numero"
        joins += " left join (select sit.codesite, sit.codeevenement, mat.type as typecapteur, mat.codefabricant, mat.codefournisseur " +
          "from mat_capteurs_situations sit " +
          "left join mat_capteurs mat on sit.idcapteur = mat.idcapteur where typesite = 1) capt on capt.codesite = e.codepiezometre and capt.codeevenement = e.numero"
        joins += " left join (select sit.codesite, sit.codeevenement, mat.typetelecom, mat.codefabricant, mat.codefournisseur " +
          "from mat_telecom_situations sit " +
          "left join mat_telecom mat on sit.idtelecom = mat.idtelecom where typesite = 1) tel on tel.codesite = e.codepiezometre and tel.codeevenement = e.numero"
        joins += " left join (select sit.codesite, sit.codeevenement, mat.typesim, mat.codefabricant, mat.codefournisseur " +
          "from mat_sim_situations sit " +
          "left join mat_sim mat on sit.idsim = mat.idsim where typesite = 1) sim on sim.codesite = e.codepiezometre and sim.codeevenement = e.numero"
        joins += " left join (select sit.codesite, sit.codeevenement, mat.type as typebatterie, mat.codefabricant, mat.codefournisseur " +
          "from mat_batteries_situations sit " +
          "left join mat_batteries mat on sit.idbatterie = mat.idbatterie where typesite = 1) bat on bat.codesite = e.codepiezometre and bat.codeevenement = e.numero"
      }

      // materialType is a (category, type code) pair; the abo join is added only here, since only
      // the SUBSCRIPTION case reads it and no manufacturer or provider condition references it.
      eventInterventionFields.materialType.foreach(mt =>
        {
          joins += " left join (select sit.codesite, sit.codeevenement, mat.typeabonnement " +
            "from mat_abonnements_situations sit " +
            "left join mat_abonnements mat on sit.idabonnement = mat.idabonnement where typesite = 1) abo on abo.codesite = e.codepiezometre and abo.codeevenement = e.numero"
          // Picks the alias and column for the category, e.g. ("SENSOR", 12) appends " and
          // capt.typecapteur = 12"; a category other than these eight strings throws a MatchError
          // while the query is being built.
          mt._1 match {
            case "SENSOR" => wheres += " and capt.typecapteur = " + mt._2
            case "SUBSCRIPTION" => wheres += " and abo.typeabonnement = " + mt._2
            case "POWER_SUPPLY" => wheres += " and bat.typebatterie = " + mt._2
            case "TELECOM" => wheres += " and tel.typetelecom = " + mt._2
            case "EQUIPMENT" => wheres += " and equip.typeequipement = " + mt._2
            case "SIM" => wheres += " and sim.typesim = " + mt._2
            case "VARIOUS" => wheres += " and div.typedivers = " + mt._2
            case "CENTRAL" => wheres += " and cent.typecentrale = " + mt._2
          }
        }
      )

      // "code in (a, b, ...)" is true when any of the seven joined material rows has that
      // manufacturer code; columns from left joins with no match are null and never equal the
      // code.
      eventInterventionFields.manufacturer.foreach(manufacturer =>
        wheres += " and " + manufacturer + " in (equip.codefabricant, cent.codefabricant, div.codefabricant, capt.codefabricant, tel.codefabricant, sim.codefabricant, bat.codefabricant)"
      )
      // Same rule as the manufacturer filter, applied to the codefournisseur columns.
      eventInterventionFields.provider.foreach(provider =>
        wheres += " and " + provider + " in (equip.codefournisseur, cent.codefournisseur, div.codefournisseur, capt.codefournisseur, tel.codefournisseur, sim.codefournisseur, bat.codefournisseur)"
      )
      // ei aggregates evt_interventions per event in two steps: the inner query joins a
      // diagnostic's solution codes with commas, and the outer builds diags (distinct codes, used
      // by the diagnostics filter) and diagnostics ("code:solutions" strings, e.g. diagnostic 5
      // with solutions 1 and 2 gives "5:1,2"); eli likewise builds "type:code" strings from
      // evt_lien_intervention, and "where 1=1" lets every added condition start with " and ".
      SQL("""
                select distinct e.codepiezometre, e.numero, e.dateevenement, e.type, e.codecontact, e.commentaires, e.codecampagne, eli.interventions, ei.diagnostics
                from evenements e
                         left join (select i.codepiezometre,
                                           i.numero,
                                           array_agg(distinct i.codediagnostic) diags,
                                           array_agg(i.codediagnostic || ':' || i.solutions) as diagnostics
                                    from (select i2.codepiezometre,
                                                 i2.numero,
                                                 i2.codediagnostic,
                                                 string_agg(codesolution::text, ',') as solutions
                                          from evt_interventions i2
                                          where codediagnostic notnull
                                          group by i2.codepiezometre, i2.numero, i2.codediagnostic) i
                                    where codediagnostic notnull
                                    group by i.codepiezometre, i.numero) ei on e.codepiezometre = ei.codepiezometre and e.numero = ei.numero
                         left join (select idevenement, idstation, array_agg(typeintervention || ':' || codeintervention) as interventions
                                    from evt_lien_intervention
                                    group by idevenement, idstation) eli on e.codepiezometre = eli.idstation and e.numero = eli.idevenement
                         """ +joins+ """
                where 1=1 """ +wheres+ """
            """).as(InterventionEvent.parser.*)
    })
  }

  /**
   * Returns every event of one piezometer, in no specified order.
   */
  def find(idPiezo: Double): Seq[PiezometerEvent] = {
    database.withConnection { implicit c =>
      SQL("SELECT * FROM evenements WHERE codepiezometre = {idPiezo}").on(
        'idPiezo -> idPiezo
      ).as(PiezometerEvent.parser.*)
    }
  }

  /**
   * Returns one row per piezometre with three correlated subqueries; an empty allowedPiezometers
   * adds no where clause, so every piezometre is returned.
   */
  def getPiezometerStationDataWithCampaignsAndEvents(allowedPiezometers: Seq[Int]): Seq[PiezometerStationsWithCampaignsAndEventsOutput] ={
    // Ids are joined with commas, e.g. Seq(3, 8) gives "where p.codepiezometre in (3,8)".
    val allowedPiezometersString = if(allowedPiezometers.nonEmpty) "where p.codepiezometre in (" + allowedPiezometers.mkString(",") +")" else ""
    database.withConnection { implicit c =>
      // campagne_encours is a campaign containing the site whose text dates (DD/MM/YYYY) span
      // today, with a null end meaning open-ended; commentaires_encours takes an event of type 'S'
      // and surveillance_encours one of type 'C', each active today. Every subquery uses limit 1
      // with no order, so when several match, which one is returned is unspecified.
      SQL("""select distinct p.*,
                 (select c.codecampagne
                 from campagnes_sites cs join campagnes c on(c.codecampagne = cs.codecampagne)
                 where (to_date(c.datedebutapplication, 'DD/MM/YYYY') <= current_date and (to_date(c.datefinapplication, 'DD/MM/YYYY') >= current_date or c.datefinapplication is null)) and p.codepiezometre = cs.codesite limit 1) as campagne_encours,
                                 (
                                     select numero
                                   from evenements e
                                     where (e.dateevenement <= current_date and (e.datefin >= current_date or e.datefin is null)) and e.type = 'S' and p.codepiezometre = e.codepiezometre limit 1) as commentaires_encours,
                                 (
                                     select numero
                                     from evenements e
                                     where (e.dateevenement <= current_date and (e.datefin >= current_date or e.datefin is null)) and e.type = 'C' and p.codepiezometre = e.codepiezometre limit 1) as surveillance_encours
                 from piezometres p """ +
            allowedPiezometersString +
      """;""").as(PiezometerStationsWithCampaignsAndEventsOutput.parser.*)
    }
  }
  /**
   * Keeps events of sites listed in campaigns_sites for the campaign, whose codecampagne is null
   * or equal to it, and whose dateevenement lies inclusively between the campaign's parsed start
   * and end dates; if the campaign row is missing, the bounds are null and no row is returned.
   */
  def findByCampaign(idCampaign: Int): Seq[PiezometerEvent] = {
    database.withConnection { implicit c =>
      SQL(
        """SELECT * FROM evenements WHERE
                (codecampagne ISNULL OR codecampagne = {idCampaign}) AND codepiezometre IN (
                    SELECT codesite from campagnes_sites WHERE codecampagne = {idCampaign}) AND dateevenement BETWEEN (
                        SELECT to_date(datedebutapplication, 'DD/MM/YYYY') from campagnes WHERE codecampagne = {idCampaign}) AND (
                        SELECT to_date(datefinapplication, 'DD/MM/YYYY') from campagnes WHERE codecampagne = {idCampaign})""").on(
        'idCampaign -> idCampaign
      ).as(PiezometerEvent.parser.*)
    }
  }

  /**
   * Open events: datecloture unset or still in the future, and type 'P' or 'S'.
   */
  def findEventsToClose(): Seq[PiezometerEvent] ={
    database.withConnection { implicit c =>
      SQL("""SELECT * FROM evenements WHERE (datecloture IS NULL OR datecloture > NOW()) AND (type IN ('P','S'))""").as(PiezometerEvent.parser.*)
    }
  }

  /**
   * Must be given a connection; insertWithDiagnostic passes its transaction's connection, so the
   * number lookup, the insert and the diagnostic writes commit together.
   */
  override def insertEvent(input: PiezometerEventInput, user: String)(implicit c :Connection): Double = {
    // next event number for this piezometer
    val number = SQL("select coalesce(max(numero),0) from evenements where codepiezometre={code}").on(
      'code -> input.code
    ).as(scalar[Double].single)+1

    // Option values bind as SQL null when None; datemaj is always the current time and loginmaj
    // the given user, whatever the input holds.
    SQL("""insert into evenements (codepiezometre, numero, dateevenement, volt, ns, nc, commentaires,
                chgtpiles, graphique, exportbanque, type, probleme, solution, heureevenement, razstation,
                valeurcalee, temperaturesonde, temperaturecentrale, codecontact, datecloture, codecampagne,
                datemaj, loginmaj, datedebut, datefin, params, downloaddata, majalimtransmission, testtransmission, majrecalibration,
                majalimentationcapteur, dateremplacementpiletransmission, voltcapteur, dateremplacementpilecapteur, dessicantremplace, jointstorriquesremplaces, majfirmware)
                 values (
             {code},
             {number},
             {date},
             {volt},
             {ns},
             {nc},
             {comment},
             {chgtpiles},
             {graph},
             {bankExport},
             {eventType},
             {problem},
             {solution},
             {eventHour},
             {razstation},
             {valeurcalee},
             {sondeTemperature},
             {centralTemperature},
             {contactCode},
             {closeDate},
             {campaignCode},
             {updateDate},
             {updateLogin},
             {startDate},
             {endDate},
             {params},
             {downloadData},
             {transmissionPowerSupplyUpdate},
             {transmissionTest},
             {calibrationUpdate},
             {sensorPowerSupplyUpdate},
             {transmissionPowerSupplyReplacementDate},
             {sensorVoltage},
             {sensorPowerSupplyReplacementDate},
             {replaceDesiccant},
             {replaceORings},
             {firmwareUpdate}
          )""").on(
      'code -> input.code,
      'number -> number,
      'date -> input.date.toDate,
      'volt -> input.volt,
      'ns -> input.ns,
      'nc -> input.nc,
      'comment -> input.comment,
      'chgtpiles -> input.chgtpiles,
      'graph -> input.graph,
      'bankExport -> input.bankExport,
      'eventType -> input.eventType,
      'problem -> input.problem,
      'solution -> input.solution,
      'eventHour -> input.eventHour.map(h => h.toDate),
      'razstation -> input.razstation,
      'valeurcalee -> input.valeurcalee,
      'sondeTemperature -> input.sondeTemperature,
      'centralTemperature -> input.centralTemperature,
      'contactCode -> input.contactCode,
      'closeDate -> input.closeDate.map(d => d.toDate),
      'campaignCode -> input.campaignCode,
      'updateDate -> new DateTime().toDate,
      'updateLogin -> user,
      'startDate -> input.startDate.map(_.toDate),
      'endDate -> input.endDate.map(_.toDate),
      'params -> input.params,
      'downloadData -> input.downloadData,
      'transmissionPowerSupplyUpdate -> input.transmissionPowerSupplyUpdate,
      'transmissionTest -> input.transmissionTest,
      'calibrationUpdate -> input.calibrationUpdate,
      'sensorPowerSupplyUpdate -> input.sensorPowerSupplyUpdate,
      'transmissionPowerSupplyReplacementDate -> input.transmissionPowerSupplyReplacementDate.map(_.toDate),
      'sensorVoltage -> input.sensorVoltage,
      'sensorPowerSupplyReplacementDate -> input.sensorPowerSupplyReplacementDate.map(_.toDate),
      'replaceDesiccant -> input.replaceDesiccant,
      'replaceORings -> input.replaceORings,
      'firmwareUpdate -> input.firmwareUpdate
    ).executeUpdate()
    // The returned value is this computed per-piezometer number, not a database-generated key;
    // callers use it as the event's numero.
    number
  }

  /**
   * Plain insert on its own connection; no intervention rows are written.
   */
  override def insert(input: PiezometerEventInput, user: String): Double = {
    database.withConnection { implicit c =>
      insertEvent(input, user)
    }
  }

  /**
   * The event is inserted first so its numero exists before createActions runs for each
   * diagnostic; the station code and number are passed as Int via toInt, which drops any fraction.
   * If any call throws, withTransaction rolls back the event insert too.
   */
  override def insertWithDiagnostic(input: PiezometerEventInput, diagnostics : Seq[EventInterventionInput], user: String, module : String): Double = {
    database.withTransaction { implicit c =>
      val idResult = insertEvent(input,user)
      diagnostics.foreach(d => piezometerDiagnosticDao.createActions(input.code.toInt,idResult.toInt,d, input.eventType, module))
      idResult
    }
  }

  /**
   * Rewrites every listed column of the event keyed by event.code and eventId, then replaces its
   * evt_interventions rows, all in one transaction; datedebut is not part of this update.
   */
  override def updateWithDiagnostic(eventId: Double, event: PiezometerEventInput, diagnostics : Seq[EventInterventionInput], user: String, module: String): Unit = {
    database.withTransaction { implicit c =>
      SQL("""update evenements set
                  dateevenement={dateEvent},
                  volt={volt},
                  commentaires={comment},
                  chgtpiles={chgtPiles},
                  graphique={graph},
                  exportbanque={bankExport},
                  type={eventType},
                  probleme={problem},
                  solution={solution},
                  heureevenement={eventHour},
                  razstation={razStation},
                  valeurcalee={valeurCalee},
                  temperaturesonde={sondeTemperature},
                  temperaturecentrale= {centralTemperature},
                  codecontact={contactCode},
                  ns={ns},
                  nc={nc},
                  datecloture={closeDate},
                  codecampagne={campaignCode},
                  loginmaj={updateLogin},
                  datemaj={updateDate},
                  datefin={endDate},
                  params={params},
                  downloaddata={downloadData},
                  majalimtransmission={transmissionPowerSupplyUpdate},
                  testtransmission={transmissionTest},
                  majrecalibration={calibrationUpdate},
                  majalimentationcapteur={sensorPowerSupplyUpdate},
                  dateremplacementpiletransmission={transmissionPowerSupplyReplacementDate},
                  voltcapteur={sensorVoltage},
                  dateremplacementpilecapteur={sensorPowerSupplyReplacementDate},
                  dessicantremplace={replaceDesiccant},
                  jointstorriquesremplaces={replaceORings},
                  majfirmware={firmwareUpdate}
                where codepiezometre={idStation} and numero={eventId}""").on(
        'idStation -> event.code,
        'dateEvent -> event.date.toDate,
        'volt -> event.volt,
        'comment -> event.comment,
        'chgtPiles -> event.chgtpiles,
        'graph -> event.graph,
        'bankExport -> event.bankExport,
        'eventType -> event.eventType,
        'problem -> event.problem,
        'solution -> event.solution,
        'eventHour -> event.eventHour.map(h => h.toDate),
        'razStation -> event.razstation,
        'valeurCalee -> event.valeurcalee,
        'sondeTemperature -> event.sondeTemperature,
        'centralTemperature -> event.centralTemperature,
        'contactCode -> event.contactCode,
        'ns -> event.ns,
        'nc -> event.nc,
        'closeDate -> event.closeDate.map(c => c.toDate),
        'campaignCode -> event.campaignCode,
        'updateLogin -> user,
        'updateDate -> DateTime.now().toDate,
        'endDate -> event.endDate.map(d => d.toDate),
        'params -> event.params,
        'downloadData -> event.downloadData,
        'transmissionPowerSupplyUpdate -> event.transmissionPowerSupplyUpdate,
        'transmissionTest -> event.transmissionTest,
        'calibrationUpdate -> event.calibrationUpdate,
        'sensorPowerSupplyUpdate -> event.sensorPowerSupplyUpdate,
        'transmissionPowerSupplyReplacementDate -> event.transmissionPowerSupplyReplacementDate.map(_.toDate),
        'sensorVoltage -> event.sensorVoltage,
        'sensorPowerSupplyReplacementDate -> event.sensorPowerSupplyReplacementDate.map(_.toDate),
        'replaceDesiccant -> event.replaceDesiccant,
        'replaceORings -> event.replaceORings,
        'firmwareUpdate -> event.firmwareUpdate,
        'eventId -> eventId
      ).execute()
      // Deleting all existing interventions before recreating them makes the diagnostics list a
      // full replacement; an empty list leaves the event with none.
      SQL("delete from evt_interventions where codepiezometre = {idStation} and numero={eventId}").on('idStation -> event.code, 'eventId -> eventId).executeUpdate()
      diagnostics.foreach(d => piezometerDiagnosticDao.createActions(event.code.toInt, eventId.toInt, d, event.eventType, module))
    }
  }

  /**
   * Takes the key from event.code and event.number; because date is an Option here, None writes
   * null into dateevenement. No intervention rows are touched.
   */
  override def update(event: PiezometerEvent, user: String): Unit = {
    database.withConnection { implicit c =>
      SQL("""update evenements set
                  dateevenement={dateEvent},
                  volt={volt},
                  commentaires={comment},
                  chgtpiles={chgtPiles},
                  graphique={graph},
                  exportbanque={bankExport},
                  type={eventType},
                  probleme={problem},
                  solution={solution},
                  heureevenement={eventHour},
                  razstation={razStation},
                  valeurcalee={valeurCalee},
                  temperaturesonde={sondeTemperature},
                  temperaturecentrale= {centralTemperature},
                  codecontact={contactCode},
                  ns={ns},
                  nc={nc},
                  datecloture={closeDate},
                  codecampagne={campaignCode},
                  loginmaj={updateLogin},
                  datemaj={updateDate},
                  datefin={endDate},
                  params={params},
                  downloaddata={downloadData},
                  majalimtransmission={transmissionPowerSupplyUpdate},
                  testtransmission={transmissionTest},
                  majrecalibration={calibrationUpdate},
                  majalimentationcapteur={sensorPowerSupplyUpdate},
                  dateremplacementpiletransmission={transmissionPowerSupplyReplacementDate},
                  voltcapteur={sensorVoltage},
                  dateremplacementpilecapteur={sensorPowerSupplyReplacementDate},
                  dessicantremplace={replaceDesiccant},
                  jointstorriquesremplaces={replaceORings},
                  majfirmware={firmwareUpdate}
                where codepiezometre={idStation} and numero={eventId}""").on(
        'idStation -> event.code,
        'dateEvent -> event.date.map(_.toDate),
        'volt -> event.volt,
        'comment -> event.comment,
        'chgtPiles -> event.chgtpiles,
        'graph -> event.graph,
        'bankExport -> event.bankExport,
        'eventType -> event.eventType,
        'problem -> event.problem,
        'solution -> event.solution,
        'eventHour -> event.eventHour.map(h => h.toDate),
        'razStation -> event.razstation,
        'valeurCalee -> event.valeurcalee,
        'sondeTemperature -> event.sondeTemperature,
        'centralTemperature -> event.centralTemperature,
        'contactCode -> event.contactCode,
        'ns -> event.ns,
        'nc -> event.nc,
        'closeDate -> event.closeDate.map(c => c.toDate),
        'campaignCode -> event.campaignCode,
        'updateLogin -> user,
        'updateDate -> DateTime.now().toDate,
        'endDate -> event.endDate.map(d => d.toDate),
        'eventId -> event.number,
        'params -> event.params,
        'downloadData -> event.downloadData,
        'transmissionPowerSupplyUpdate -> event.transmissionPowerSupplyUpdate,
        'transmissionTest -> event.transmissionTest,
        'calibrationUpdate -> event.calibrationUpdate,
        'sensorPowerSupplyUpdate -> event.sensorPowerSupplyUpdate,
        'transmissionPowerSupplyReplacementDate -> event.transmissionPowerSupplyReplacementDate.map(_.toDate),
        'sensorVoltage -> event.sensorVoltage,
        'sensorPowerSupplyReplacementDate -> event.sensorPowerSupplyReplacementDate.map(_.toDate),
        'replaceDesiccant -> event.replaceDesiccant,
        'replaceORings -> event.replaceORings,
        'firmwareUpdate -> event.firmwareUpdate
      ).execute()
    }
  }

  /**
   * singleOpt yields None when no row matches and throws if more than one row matches the pair.
   */
  override def find(idStation: Double, eventId: Double): Option[PiezometerEvent] = {
    database.withConnection { implicit c =>
      SQL("select * from evenements where codepiezometre = {idStation} and numero={eventId}")
        .on('idStation -> idStation, 'eventId -> eventId)
        .as(PiezometerEvent.parser.singleOpt)
    }
  }

  /**
   * count(numero) counts only rows with a non-null numero; a campaign with no events gives 0.
   */
  override def countEvent(idCampaign: Int): Int = {
    database.withConnection { implicit c =>
      SQL("select count(numero) from evenements where codecampagne = {idCampaign}")
        .on('idCampaign -> idCampaign)
        .as(scalar[Int].single)
    }
  }

  /**
   * Uses the same campaign/site/period predicate as findByCampaign, but returns the piezometres
   * rows having at least one matching event rather than the events.
   */
  override def countPrevisionalVisitNumber(idCampaign: Double): Seq[PrevisionalVisitNumber] = {
    database.withConnection { implicit c =>
      SQL(
        """SELECT * FROM piezometres WHERE codepiezometre IN (
                SELECT codepiezometre FROM evenements WHERE (codecampagne ISNULL OR codecampagne = {idCampaign}) AND codepiezometre IN (
                    SELECT codesite from campagnes_sites WHERE codecampagne = {idCampaign}) AND dateevenement BETWEEN (
                        SELECT to_date(datedebutapplication, 'DD/MM/YYYY') from campagnes WHERE codecampagne = {idCampaign}) AND (
                        SELECT to_date(datefinapplication, 'DD/MM/YYYY') from campagnes WHERE codecampagne = {idCampaign})
                GROUP BY codepiezometre)""").on(
        'idCampaign -> idCampaign
      ).as(PrevisionalVisitNumber.parser.*)
    }
  }

  /**
   * Counts matching events per piezometer with the findByCampaign predicate, e.g. a site with
   * three events in the period gives visitNumber 3; sites without any matching event get no row.
   */
  override def countVisitNumberInProgress(idCampaign: Double): Seq[VisitNumberInProgress] = {
    database.withConnection { implicit c =>
      SQL(
      """SELECT count(codepiezometre) as visitNumber, codepiezometre FROM evenements WHERE
                (codecampagne ISNULL OR codecampagne = {idCampaign}) AND codepiezometre IN (
                    SELECT codesite from campagnes_sites WHERE codecampagne = {idCampaign}) AND dateevenement BETWEEN (
                        SELECT to_date(datedebutapplication, 'DD/MM/YYYY') from campagnes WHERE codecampagne = {idCampaign}) AND (
                        SELECT to_date(datefinapplication, 'DD/MM/YYYY') from campagnes WHERE codecampagne = {idCampaign})
                GROUP BY codepiezometre""").on(
        'idCampaign -> idCampaign
      ).as(VisitNumberInProgress.parser.*)
    }
  }

  /**
   * tableName is spliced into the SQL text, so only fixed table names are passed in, as in delete.
   * This update must run while the evenements row still exists, because its subquery rebuilds the
   * event timestamp from it: substr(dateevenement::text, 0, 12) keeps the date text and its
   * trailing space, and substr(heureevenement::text, 12) keeps the time part. Situations of the
   * site whose datefinsituation equals that timestamp are reopened by setting it to null.
   */
  override def rollBackMaterielSituation(tableName: String, idStation: Double, eventId: Double)(implicit c: Connection): Unit ={
    SQL(s"""
            update $tableName
            set datefinsituation=null
            where codesite = {idStation} and typesite = 1 and datefinsituation = (select to_timestamp(substr(dateevenement::text, 0, 12) || substr(heureevenement::text, 12),
                                              'YYYY-mm-DD HH24:mi:ss:us')
                          from evenements
                          where codepiezometre = {idStation}
                            and numero = {eventId})
        """).on('idStation -> idStation, 'eventId -> eventId).executeUpdate()

    // Then removes the situation rows that this event itself created, matched by codeevenement.
    SQL(s"delete from $tableName where codesite = {idStation} and typesite = 1 and codeevenement = {eventId}")
      .on('idStation -> idStation, 'eventId -> eventId).executeUpdate()
  }

  /**
   * Runs in one transaction: rolls back the seven situation tables listed, removes link and
   * intervention rows, then the event itself; any failure undoes all of it.
   */
  override def delete(idStation: Double, eventId: Double): Int = {
    database.withTransaction { implicit c =>
      // Update equipement's situations
      rollBackMaterielSituation("mat_centrales_situations", idStation, eventId)
      rollBackMaterielSituation("mat_batteries_situations", idStation, eventId)
      rollBackMaterielSituation("mat_capteurs_situations", idStation, eventId)
      rollBackMaterielSituation("mat_telecom_situations", idStation, eventId)
      rollBackMaterielSituation("mat_sim_situations", idStation, eventId)
      rollBackMaterielSituation("mat_equipements_situations", idStation, eventId)
      rollBackMaterielSituation("mat_divers_situations", idStation, eventId)

      // Child rows go before the evenements row, and after the situation rollbacks, which still
      // read that row.
      SQL("delete from evt_lien_intervention where idstation={idStation} and idevenement={eventId}")
        .on('idStation -> idStation, 'eventId -> eventId).executeUpdate()
      SQL("delete from evt_interventions where codepiezometre={idStation} and numero={eventId}")
        .on('idStation -> idStation, 'eventId -> eventId).executeUpdate()

      // This statement's row count is the method's result: 1 when the event existed, 0 otherwise.
      SQL("delete from evenements where codepiezometre = {idStation} and numero={eventId}")
        .on('idStation -> idStation, 'eventId -> eventId).executeUpdate()
    }
  }

  /**
   * One row per intervention of the piezometer whose solution's regledegestion is one of the four
   * listed rules, each with the event's date and hour and the intervention's idmateriel.
   */
  override def getReplacementActions(piezometerId: Int): Seq[EventReplacementAction] = {
    database.withConnection { implicit c =>
      SQL(
        """SELECT e.codepiezometre, e.dateevenement date, e.heureevenement heure, sol.regledegestion actionName, inter.idmateriel FROM evenements e, evt_interventions inter, evt_solutions sol WHERE
             e.codepiezometre = inter.codepiezometre AND e.numero = inter.numero AND inter.codesolution = sol.codesolution AND e.codepiezometre = {piezometerId}
             AND sol.regledegestion IN ('REMPLACEMENT_PILES_TELETRANSMISSION', 'REMPLACEMENT_PILES_CENTRALE', 'REMPLACEMENT_PILES_CAPTEUR', 'MESURE_PROFONDEUR_STATION')""")
        .on('piezometerId -> piezometerId).as(EventReplacementAction.parser.*)
    }
  }

  /**
   * Returns all cause-intervention link rows of one event.
   */
  override def getCauseInterventions(piezoId: Int, eventId: Int): Seq[CauseIntervention] = {
    database.withConnection { implicit c =>
      SQL(
        """
            SELECT * FROM evt_lien_intervention WHERE idevenement = {eventId} AND idstation = {piezoId}
        """).on('eventId -> eventId, 'piezoId -> piezoId).as(CauseIntervention.parser.*)
    }
  }

  /**
   * Replace-all in one transaction: deletes the event's links, then inserts each given one; the
   * result is the number of inserted rows, e.g. three causes give 3, and an empty list clears the
   * links and gives 0.
   */
  override def insertCauseInterventions(piezoId: Int, eventId: Int, causeInterventions: Seq[CauseIntervention]): Int = {
    database.withTransaction { implicit c =>
      SQL("DELETE FROM evt_lien_intervention WHERE idevenement = {eventId} AND idstation = {piezoId}")
        .on('eventId -> eventId, 'piezoId -> piezoId).executeUpdate()
      causeInterventions.map(ci =>
        SQL(
          """INSERT INTO evt_lien_intervention (
                codeintervention,
                typeintervention,
                idevenement,
                idstation
            ) VALUES (
                 {intervenionId},
                 {intervenionType},
                 {eventId},
                 {piezoId}
            )""")
          .on('eventId -> eventId,
            'piezoId -> piezoId,
            'intervenionId -> ci.interventionId,
            'intervenionType -> ci.interventionType
          ).executeUpdate()
      ).sum
    }
  }

  /**
   * Runs outside a transaction and returns the number of link rows removed.
   */
  override def deleteCauseInterventions(piezoId: Int, eventId: Int): Int = {
    database.withConnection { implicit c =>
      SQL(
        """
            DELETE FROM evt_lien_intervention WHERE idevenement = {eventId} AND idstation = {piezoId}
        """).on('eventId -> eventId, 'piezoId -> piezoId).executeUpdate()
    }
  }
}
