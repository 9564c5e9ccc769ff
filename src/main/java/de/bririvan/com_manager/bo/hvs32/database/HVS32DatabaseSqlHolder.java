/*
 * Holds table names and the SQL text for the send-status and lookup queries; each statement with ?
 * needs exactly one bound parameter.
 */
package de.bririvan.com_manager.bo.hvs32.database;

public class HVS32DatabaseSqlHolder {
    // Database table names
    public static final String TABLENAME_FFDATEI = "FFDATEI";
    public static final String TABLENAME_WAWIRUECKDATEI = "WAWIRUECKDATEI";
    
    // SQL statements
    public static final String SELECT_FFDATEI_SQL = "SELECT * FROM " + TABLENAME_FFDATEI + " WHERE FFDATEINR=?";
    public static final String SELECT_WAWIRUECKDATEI_SQL = "SELECT * FROM " + TABLENAME_WAWIRUECKDATEI + " WHERE RUECKDATEINR=?";
    
    /**
     * Stamps SENDDATETIME with the database server's clock, not the JVM's.
     */
    public static final String UPDATE_FFDATEI_SENDDATETIME_SQL = "UPDATE " + TABLENAME_FFDATEI + " SET SENDDATETIME=CURRENT_TIMESTAMP WHERE FFDATEINR=?";
    public static final String UPDATE_WAWIRUECKDATEI_SENDDATETIME_SQL = "UPDATE " + TABLENAME_WAWIRUECKDATEI + " SET SENDDATETIME=CURRENT_TIMESTAMP WHERE RUECKDATEINR=?";
    
    /**
     * Returns at most the rows that match one carrier type, so callers run it once per licensed
     * type.
     */
    public static final String SELECT_FRACHTFUEHER_BY_FFTYP_SQL = "SELECT f.ANZEIGENAME, f.BESCHREIBUNG, f.FRACHTFUEHRERTYP FROM FRACHTFUEHRERTYP f WHERE f.FRACHTFUEHRERTYP=?";
    /**
     * Rows come ordered by AUFTRAGGEBERNR, but HVS32DataHelper sorts the list again,
     * case-insensitively.
     */
    public static final String SELECT_AUFTRAGGEBER_SQL = "SELECT a.AGKURZNAME, a.AUFTRAGGEBERID, a.AUFTRAGGEBERNR FROM AUFTRAGGEBER a ORDER BY AUFTRAGGEBERNR";
}
