// Stand-in for the outside library fr.aquasys (daeau production unit DAO), written from its callers.
package fr.aquasys.daeau.production_unit.itf

import javax.inject.Inject

import com.google.inject.ImplementedBy
import play.api.db.Database

/** Injected only (CommonReadUtil.getAllowedProductionUnitIds); no member is called yet. */
@ImplementedBy(classOf[AnormProductionUnitDao])
trait ProductionUnitDao

class AnormProductionUnitDao @Inject()(database: Database) extends ProductionUnitDao
