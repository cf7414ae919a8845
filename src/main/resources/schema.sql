-- Main schema: every table, column and function the project's own SQL (src/main/scala) names. PostgreSQL 15.
-- Campaign dates are 'DD/MM/YYYY' text cast to DATE, so the database reads dates day first.
DO $$ BEGIN EXECUTE format('ALTER DATABASE %I SET DateStyle = %L', current_database(), 'ISO, DMY'); END $$;

-- Stations
CREATE TABLE piezometres (
    codepiezometre integer PRIMARY KEY,
    codebss text NOT NULL,
    nom text,
    codenature integer,
    datecreation timestamp,
    datefermeture timestamp,
    x double precision,
    y double precision,
    typeprojection integer,
    altitude double precision,
    expressioncote integer,
    modegisement integer,
    commentaires text,
    codecommune text,
    codecontact integer,
    designation text,
    typepointeau text,
    codebassinversant integer,
    adresse text,
    localisation text,
    codepays text,
    codequalitointer text,
    codeetat integer,
    jobexecutionid integer,
    loginmaj text,
    datemaj timestamp,
    nbtournees integer,
    codecommunedeclaration text
);

-- Thresholds of a station, keyed by its BSS code (no codepiezometre column: SmD joins on piezometres unqualified)
CREATE TABLE piezometres_seuils (
    codebss text NOT NULL,
    type text
);

-- Raw measures (several per day allowed, no unique key)
CREATE TABLE chroniques_brutes (
    codepiezometre integer NOT NULL,
    typeid integer NOT NULL,
    datemesure timestamp NOT NULL,
    valeurmesure double precision,
    valeurngf double precision,
    valeurmesurecorrigee double precision,
    valeurngfcorrigee double precision,
    cotechronique integer,
    modemesure integer,
    statutmesure integer,
    qualificationmesure integer,
    naturemesure integer,
    pointinitial integer,
    referencealtimetrique double precision,
    repere double precision,
    coderesponsablevalidation integer,
    codegestionnaire integer,
    codeproducteur integer,
    jobexecutionid integer,
    codepoint integer,
    datecreation timestamp,
    datemaj timestamp,
    loginmaj text
);
CREATE INDEX chroniques_brutes_piezo_type_date ON chroniques_brutes (codepiezometre, typeid, datemesure);

-- Events
CREATE TABLE evenements (
    codepiezometre integer NOT NULL,
    numero integer NOT NULL,
    dateevenement timestamp,
    volt double precision,
    ns double precision,
    nc double precision,
    commentaires text,
    chgtpiles text,
    graphique text,
    exportbanque text,
    type text,
    probleme text,
    solution text,
    heureevenement timestamp,
    razstation text,
    valeurcalee double precision,
    temperaturesonde double precision,
    temperaturecentrale double precision,
    codecontact integer,
    datecloture timestamp,
    codecampagne integer,
    datemaj timestamp,
    loginmaj text,
    datedebut timestamp,
    datefin timestamp,
    params text,
    downloaddata boolean,
    majalimtransmission boolean,
    testtransmission boolean,
    majrecalibration boolean,
    majalimentationcapteur boolean,
    dateremplacementpiletransmission timestamp,
    voltcapteur double precision,
    dateremplacementpilecapteur timestamp,
    dessicantremplace boolean,
    jointstorriquesremplaces boolean,
    majfirmware boolean,
    PRIMARY KEY (codepiezometre, numero)
);

-- Campaigns (application dates are 'DD/MM/YYYY' text)
CREATE TABLE campagnes (
    codecampagne integer PRIMARY KEY,
    typedemande text,
    contextecodification text,
    libelle text,
    datedebutapplication text,
    datefinapplication text,
    referencemarche text,
    commentaire text,
    codeintervenant text,
    nomcontact text,
    codeprestataire text,
    codepayeur text,
    codesupport text,
    codelisteparametres text,
    typecampagne integer,
    bancarisationautorise text,
    codecontact integer,
    loginmaj text,
    statut integer,
    datemaj timestamp,
    codegestionnaire integer
);

CREATE TABLE campagnes_sites (
    codecampagne integer NOT NULL,
    codesite integer NOT NULL,
    ordrepassage integer,
    datepassage timestamp,
    acces text,
    telcontact text,
    afaire text,
    PRIMARY KEY (codecampagne, codesite)
);

-- Code lists (label read by getsandrelabel)
CREATE TABLE codes_sandre (
    champ text NOT NULL,
    code integer NOT NULL,
    mnemonique text,
    libelle text,
    PRIMARY KEY (champ, code)
);

CREATE TABLE parametres (
    identifiant text PRIMARY KEY,
    valeur text
);

-- Towns (name read by gettownnamesimple)
CREATE TABLE communes (
    codecommune text PRIMARY KEY,
    nom text
);

-- Links of a station
CREATE TABLE lien_piezo_intervenants (
    codepiezometre integer NOT NULL,
    codeintervenant integer,
    typeintervenant integer,
    referenceinterne text
);

CREATE TABLE lien_piezo_reseaux (
    codepiezometre integer NOT NULL,
    codereseau integer NOT NULL,
    datedebut timestamp,
    datefin timestamp
);

CREATE TABLE aquiferes (
    codeaquifere integer PRIMARY KEY,
    libelle text
);

CREATE TABLE lien_piezo_aquifere (
    codepiezometre integer NOT NULL,
    codeaquifere integer NOT NULL
);

CREATE TABLE reperes (
    codepiezometre integer NOT NULL,
    datedebut timestamp,
    datesystemealti timestamp,
    hauteur double precision
);

CREATE TABLE systemes_altimetriques (
    codepiezometre integer NOT NULL,
    datedebut timestamp,
    altitude double precision
);

CREATE TABLE piezometres_superpositions_parametres (
    typeliste bigint NOT NULL,
    codeliste text NOT NULL,
    valeur text
);

-- Diagnostics, solutions and interventions
CREATE TABLE evt_diagnostic_piezo (
    codediagnostic integer PRIMARY KEY,
    description text,
    actif text,
    datemaj timestamp,
    loginmaj text,
    datefin timestamp
);

CREATE TABLE evt_lien_diag_materiel_piezo (
    codediagnostic integer NOT NULL,
    typemateriel integer NOT NULL
);

CREATE TABLE evt_lien_diag_typeevt_piezo (
    codediagnostic integer NOT NULL,
    typeevenement integer NOT NULL
);

CREATE TABLE evt_solutions (
    codesolution integer PRIMARY KEY,
    description text,
    actif text,
    datemaj timestamp,
    loginmaj text,
    changementmateriel text,
    degradation text,
    datefin timestamp,
    regledegestion text,
    commentaire text
);

CREATE TABLE evt_problemes_solutions (
    codeprobleme integer NOT NULL,
    codesolution integer NOT NULL
);

-- First column is a non-null integer: executeInsert reads it back as the generated key
CREATE TABLE evt_interventions (
    codepiezometre integer NOT NULL,
    numero integer NOT NULL,
    idintervention integer PRIMARY KEY,
    codediagnostic integer,
    codesolution integer,
    valeur double precision,
    idmateriel integer
);

CREATE TABLE evt_interventions_diagnostic (
    codeintervention integer NOT NULL,
    typeintervention text NOT NULL,
    codediagnostic integer NOT NULL
);

-- No unique key: updateWithDiagnostic inserts the links again
CREATE TABLE evt_lien_intervention (
    codeintervention integer NOT NULL,
    typeintervention text NOT NULL,
    idevenement integer NOT NULL,
    idstation integer NOT NULL
);

-- Equipment (no typesite column: the event queries filter the situations on it unqualified)
CREATE TABLE mat_centrales (idcentrale integer PRIMARY KEY, type integer, codefabricant integer, codefournisseur integer);
CREATE TABLE mat_batteries (idbatterie integer PRIMARY KEY, type integer, codefabricant integer, codefournisseur integer);
CREATE TABLE mat_capteurs (idcapteur integer PRIMARY KEY, type integer, codefabricant integer, codefournisseur integer);
CREATE TABLE mat_telecom (idtelecom integer PRIMARY KEY, typetelecom integer, codefabricant integer, codefournisseur integer);
CREATE TABLE mat_sim (idsim integer PRIMARY KEY, typesim integer, codefabricant integer, codefournisseur integer);
CREATE TABLE mat_equipements (idequipement integer PRIMARY KEY, typeequipement integer, codefabricant integer, codefournisseur integer);
CREATE TABLE mat_divers (id integer PRIMARY KEY, type integer, codefabricant integer, codefournisseur integer);
CREATE TABLE mat_abonnements (idabonnement integer PRIMARY KEY, typeabonnement integer);

-- Where an equipment was (typesite 1 = piezometer), opened or closed by an event
CREATE TABLE mat_centrales_situations (idcentrale integer NOT NULL, codesite integer, typesite integer, codeevenement integer, datefinsituation timestamp);
CREATE TABLE mat_batteries_situations (idbatterie integer NOT NULL, codesite integer, typesite integer, codeevenement integer, datefinsituation timestamp);
CREATE TABLE mat_capteurs_situations (idcapteur integer NOT NULL, codesite integer, typesite integer, codeevenement integer, datefinsituation timestamp);
CREATE TABLE mat_telecom_situations (idtelecom integer NOT NULL, codesite integer, typesite integer, codeevenement integer, datefinsituation timestamp);
CREATE TABLE mat_sim_situations (idsim integer NOT NULL, codesite integer, typesite integer, codeevenement integer, datefinsituation timestamp);
CREATE TABLE mat_equipements_situations (idequipement integer NOT NULL, codesite integer, typesite integer, codeevenement integer, datefinsituation timestamp);
CREATE TABLE mat_divers_situations (id integer NOT NULL, codesite integer, typesite integer, codeevenement integer, datefinsituation timestamp);
CREATE TABLE mat_abonnements_situations (idabonnement integer NOT NULL, codesite integer, typesite integer, codeevenement integer, datefinsituation timestamp);

-- Name of a town from its INSEE code (NULL when unknown)
CREATE FUNCTION gettownnamesimple(code text) RETURNS text LANGUAGE sql STABLE AS
$$ SELECT nom FROM communes WHERE codecommune = code $$;

-- Label of a SANDRE code of a field, e.g. ('PIEZOMETRES.CODENATURE', 3) (NULL when unknown)
CREATE FUNCTION getsandrelabel(field text, code integer) RETURNS text LANGUAGE sql STABLE AS
$$ SELECT cs.libelle FROM codes_sandre cs WHERE cs.champ = field AND cs.code = getsandrelabel.code $$;
