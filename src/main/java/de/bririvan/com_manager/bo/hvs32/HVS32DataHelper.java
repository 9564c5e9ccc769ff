/*
 * Builds the carrier and client lists for the caller. It first asks the licence helper which
 * carrier types are licensed. It then passes those types to the database manager, which fills the
 * two lists the caller supplied. Finally it sorts both lists in place. Any response with a type
 * above 2 is returned at once, and the lists are left as they stood at that point.
 */
package de.bririvan.com_manager.bo.hvs32;

import de.bririvan.com_manager.bo.hvs32.database.HVS32DatabaseManager;
import de.bririvan.com_manager.bo.hvs32.licence.HVS32LicenceHelper;
import de.bririvan.com_manager.vo.RequestHandler;
import de.bririvan.com_manager.vo.Response;
import de.bririvan.com_manager.vo.hvs.HVSAuftraggeber;
import de.bririvan.com_manager.vo.hvs.HVSFrachtfuehrer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

public class HVS32DataHelper {
    public static Response getHVS32Data(RequestHandler request, File hvs32RootPath, Properties dbConfig, List<HVSAuftraggeber> auftraggeberList, List<HVSFrachtfuehrer> frachtfuehrerList) {
        // Determine licenced HVS carrier modules
        List<String> hvsFfTypList = new ArrayList<>();
        // Fills hvsFfTypList from Lizenz.ini; this must come before the database call, because
        // that query takes the type list.
        Response licenceResponse = HVS32LicenceHelper.getLicencedCarrierModules(request, hvs32RootPath, hvsFfTypList);
        // A null response is treated as success, just like a response with type 0 to 2.
        if (licenceResponse != null && licenceResponse.getResponseType() > 2)
            return licenceResponse;
        
        // Extract the required list data from the HVS32 database
        Response databaseResponse = HVS32DatabaseManager.getHVS32Data(request, dbConfig, hvsFfTypList, auftraggeberList, frachtfuehrerList);
        if (databaseResponse != null && databaseResponse.getResponseType() > 2)
            return databaseResponse;
        
        // Sort lists
        Collections.sort(frachtfuehrerList, new Comparator<HVSFrachtfuehrer>() { @Override public int compare(HVSFrachtfuehrer lhs, HVSFrachtfuehrer rhs) { return (lhs == null || lhs.getFfTyp() == null || rhs == null || rhs.getFfTyp() == null) ? 0 : lhs.getFfTyp().compareToIgnoreCase(rhs.getFfTyp()); }});
        Collections.sort(auftraggeberList, new Comparator<HVSAuftraggeber>() { @Override public int compare(HVSAuftraggeber lhs, HVSAuftraggeber rhs) { return (lhs == null || lhs.getAgNr() == null || rhs == null || rhs.getAgNr() == null) ? 0 : lhs.getAgNr().compareToIgnoreCase(rhs.getAgNr()); }});
        
        // A fresh Response for the request signals success after both sorts.
        return new Response(request);
    }
}
