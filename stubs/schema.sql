-- Stand-in for the outside library fr.aquasys (tables only its daeau DAOs read), loaded after src/main/resources/schema.sql.

-- Threshold columns read and written by StationThresholdDao (type and codebss come from the main schema)
ALTER TABLE piezometres_seuils
    ADD COLUMN IF NOT EXISTS codeseuil integer,
    ADD COLUMN IF NOT EXISTS nom text,
    ADD COLUMN IF NOT EXISTS valeur double precision,
    ADD COLUMN IF NOT EXISTS couleur double precision,
    ADD COLUMN IF NOT EXISTS epaisseur double precision,
    ADD COLUMN IF NOT EXISTS depassement text,
    ADD COLUMN IF NOT EXISTS mois01 double precision, ADD COLUMN IF NOT EXISTS mois02 double precision,
    ADD COLUMN IF NOT EXISTS mois03 double precision, ADD COLUMN IF NOT EXISTS mois04 double precision,
    ADD COLUMN IF NOT EXISTS mois05 double precision, ADD COLUMN IF NOT EXISTS mois06 double precision,
    ADD COLUMN IF NOT EXISTS mois07 double precision, ADD COLUMN IF NOT EXISTS mois08 double precision,
    ADD COLUMN IF NOT EXISTS mois09 double precision, ADD COLUMN IF NOT EXISTS mois10 double precision,
    ADD COLUMN IF NOT EXISTS mois11 double precision, ADD COLUMN IF NOT EXISTS mois12 double precision,
    ADD COLUMN IF NOT EXISTS couleurhtml text;

-- Old and new BSS codes of the same station (PiezometerDaeau.getAllOldOrNewBssCodes)
CREATE TABLE codes_bss (
    ancienbss text NOT NULL,
    nouveaubss text NOT NULL,
    PRIMARY KEY (ancienbss, nouveaubss)
);

-- Piezometry data types (DataTypeDao, PiezometerMeasureDao.getPiezometryDataTypes)
CREATE TABLE piezometres_types_donnees (
    id integer PRIMARY KEY,
    nom text,
    unite text,
    seuilraz double precision,
    suivichronique boolean
);

-- Parameters of a module (SieauParametersDao.getInt)
CREATE TABLE parametres_modules (
    module text NOT NULL,
    identifiant text NOT NULL,
    valeur text,
    PRIMARY KEY (module, identifiant)
);

-- Chart options per piezometer code (PiezometerChartOptionsDao)
CREATE TABLE piezometres_options_graphique (
    codebss text NOT NULL,
    typedonnee text NOT NULL,
    miny double precision,
    maxy double precision,
    intervalle integer,
    cote integer
);

-- Links from a station to stations of other types (StationLinkDao)
CREATE TABLE liens_stations (
    codestation text NOT NULL,
    typestation integer NOT NULL,
    idstationlie integer NOT NULL,
    typestationlie integer NOT NULL,
    nomstationlie text
);

-- Installations (InstallationDao)
CREATE TABLE installations (
    id integer PRIMARY KEY,
    nom text,
    typeinstallation integer
);

-- Measure methods of piezometers (StationMeasureMethodDao)
CREATE TABLE piezometres_methodes_mesure (
    codepiezometre integer NOT NULL,
    codemethode integer NOT NULL,
    datedebut timestamp,
    datefin timestamp
);

-- landmark-corrections
-- Export journal of stations changed since their last export (QuesoutJournalDao), one row per change
CREATE TABLE quesout_journal (
    codestation integer NOT NULL,
    datemaj timestamp NOT NULL,
    loginmaj text,
    commentaire text,
    exporte boolean NOT NULL
);

-- prediction-models
-- IAEau prediction models of a station (IAEauModelDao)
CREATE TABLE iaeau_modeles (
    idmodele serial PRIMARY KEY,
    idstation integer NOT NULL,
    typestation text NOT NULL,
    nom text,
    typemodele text,
    horizon integer,
    statut integer,
    loginmaj text,
    datemaj timestamp
);

-- Values calculated by a model or a source for a station (PredMeasuresDao)
CREATE TABLE iaeau_mesures_predites (
    idstation integer NOT NULL,
    typestation text NOT NULL,
    typedonnee integer NOT NULL,
    idmodele integer,
    source text NOT NULL,
    datesimulation timestamp NOT NULL,
    datemesure timestamp NOT NULL,
    valeur double precision,
    horizon integer
);

-- Performance indicators of a model or a source for a station and data type (PredMeasuresDao.getPredPerfs)
CREATE TABLE iaeau_performances (
    idstation integer NOT NULL,
    typestation text NOT NULL,
    typedonnee integer NOT NULL,
    idmodele integer,
    source text NOT NULL,
    nom text NOT NULL,
    valeur double precision
);

-- stations
-- User rights, a stand-in for sign-in (UserDao): an administrator sees every station, another user the stations granted
CREATE TABLE utilisateurs (
    login text PRIMARY KEY,
    administrateur boolean NOT NULL DEFAULT false
);
CREATE TABLE utilisateurs_stations (
    login text NOT NULL,
    typestation text NOT NULL,
    idstation integer NOT NULL,
    PRIMARY KEY (login, typestation, idstation)
);

-- situation
-- Production units (ProductionUnitDao)
CREATE TABLE unites_production (
    id integer PRIMARY KEY
);

-- events
-- Contributors of the referential service (standins.ReferentialStandIn answers CONTRIBUTOR_READ_ID from it)
CREATE TABLE intervenants (
    codeintervenant integer PRIMARY KEY,
    nom text
);
