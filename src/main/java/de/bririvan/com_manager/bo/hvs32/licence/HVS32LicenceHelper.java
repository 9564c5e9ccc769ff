/*
 * Reads Lizenz.ini from the HVS32 root folder with java.util.Properties and derives licence facts
 * from it. These are the subscription flag, a filtered key map, the account number, a request
 * object carrying the Base64 file and its MD5, and the licensed carrier types. Overloads without a
 * path take the root path from the LicenseStatusHandler singleton. Each call reads the file again,
 * and no state is kept between calls.
 */
package de.bririvan.com_manager.bo.hvs32.licence;

import de.bririvan.com_manager.util.errorhandler.ErrorHandler;
import de.bririvan.com_manager.vo.RequestHandler;
import de.bririvan.com_manager.vo.Response;
import de.bririvan.hsc_gateway.bo.license.LicenseStatusHandler;
import de.bririvan.hscgateway.vo.dto.licenses.LicenseFileRequestDTO;
import de.bririvan.hscgateway.vo.dto.licenses.LicenseRequestDTO;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

public class HVS32LicenceHelper {

    public static boolean isSubscriptionActive() {
        // Resolves the root path from the singleton's current licence, then delegates to the File
        // overload.
        String hvs32RootPath=LicenseStatusHandler.getInstance().getLicense().getHvs32RootPath();
        File hvs32RootPathFile = new File(hvs32RootPath);
        return isSubscriptionActive(hvs32RootPathFile);
    }

    public static Map<String, Object> getLizenzIniAsMap() throws IOException {
        String hvs32RootPath=LicenseStatusHandler.getInstance().getLicense().getHvs32RootPath();
        File lizenzIniFile = new File(hvs32RootPath, "Lizenz.ini");

        Properties p = new Properties();
        try (FileInputStream fis = new FileInputStream(lizenzIniFile)) {
            p.load(fis);
        }

        // Keys come from a set, so Collectors.toMap never sees a duplicate key.
        return p.stringPropertyNames().stream()
                .filter(name -> {
                    String trimmedName = name.trim();
                    // "[Personengebundene Arbeitsplatzlizenz]" als Kategorie -> Ausfiltern
                    if (trimmedName.startsWith("[") && trimmedName.endsWith("]")) {
                        return false;
                    }
                    // OFF / OFF~... als Wert -> Ausfiltern
                    String value = p.getProperty(name);
                    if (value == null) return true; // ohne Wert behalten
                    String v = value.trim();
                    if (v.equalsIgnoreCase("OFF")) return false;
                    // Case-insensitive: "off~x" is dropped, while "OFFICE" and "ONE" are kept.
                    return !v.regionMatches(true, 0, "OFF~", 0, 4); // case-insensitive Prefix-Check
                })
                .collect(Collectors.toMap(
                        n -> n,
                        p::getProperty
                ));
    }

    /**
     * Returns false on any read failure, including a missing file; an absent Subscription key
     * defaults to "OFF".
     */
    public static boolean isSubscriptionActive(File hvs32RootPath) {
        File lizenzIniFile = new File(hvs32RootPath, "Lizenz.ini");
        Properties p = new Properties();
        try (FileInputStream fis = new FileInputStream(lizenzIniFile)) {
            p.load(fis);
        } catch (Throwable t) {
            return false;
        }
        String subscriptionString = p.getProperty("Subscription", "OFF");
        // Only "ON" in any case counts as active: "on" gives true, while "ON~1" gives false.
        return subscriptionString.equalsIgnoreCase("ON");
    }

    public static String getAccountNoFromLizenzIni() throws IOException {
        String hvs32RootPath=LicenseStatusHandler.getInstance().getLicense().getHvs32RootPath();
        byte[] bytes = readLizenzIni2Bytes(hvs32RootPath);
        return getAccountNoFromLizenzIni(bytes);
    }

    private static byte[] readLizenzIni2Bytes(final String hvs32RootPath)
            throws IOException {
        File lizenzIniFile = new File(hvs32RootPath, "Lizenz.ini");
        byte[] fileBytes = Files.readAllBytes(lizenzIniFile.toPath());
        return fileBytes;
    }

    /**
     * Parses bytes already read, so readLizenzIni can reuse the bytes it hashed.
     */
    private static String getAccountNoFromLizenzIni(byte[] fileBytes)
            throws IOException {
        Properties p = new Properties();
        try (ByteArrayInputStream bais = new ByteArrayInputStream(fileBytes)) {
            p.load(bais);
        }
        String accountNo = p.getProperty("Account");
        // A missing or whitespace-only Account value is raised as an IOException rather than
        // returned as null.
        if (accountNo == null || accountNo.isBlank()) {
            throw new IOException("No account number found in Lizenz.ini");
        }
        return accountNo;
    }

    public static LicenseRequestDTO readLizenzIni() throws Exception {

        String hvs32RoothPath = LicenseStatusHandler.getInstance().getLicense().getHvs32RootPath();
        File hvs32RootPathFile = new File(hvs32RoothPath);
        return readLizenzIni(hvs32RootPathFile);
    }

    public static LicenseRequestDTO readLizenzIni(File hvs32RootPath) throws Exception {
        
        //Reading Lizenz.ini
        File lizenzIniFile = new File(hvs32RootPath, "Lizenz.ini");
        // The file is read once, so the Base64 data, the MD5 and the account number all describe
        // the same content.
        byte[] fileBytes = Files.readAllBytes(lizenzIniFile.toPath());
        String base64FileData = Base64.getEncoder().encodeToString(fileBytes);
        //Build the MD5-Hash
        byte[] md5FileBytes = MessageDigest.getInstance("MD5").digest(fileBytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : md5FileBytes) {
            // Formats each digest byte as two uppercase hex digits (byte -1 gives "FF"), so a
            // 16-byte MD5 yields a 32-character string.
            sb.append(String.format("%02X", b));
        }
        String md5String = sb.toString();
        //Extract the account number from file
        String account = getAccountNoFromLizenzIni(fileBytes);
        //Build the request object
        LicenseRequestDTO lr = new LicenseRequestDTO();
        lr.setCustomernumber(account);
        // The account number fills both the customer number and the system id.
        lr.setSystemId(account);
        LicenseFileRequestDTO lizenzIni = new LicenseFileRequestDTO(base64FileData, md5String);
        lr.setLicensefile(lizenzIni);
        return lr;
    }
    
    /**
     * Appends licensed carrier types to the caller's list and returns a plain Response on success.
     * Errors come back as type-3 responses, which HVS32DataHelper treats as fatal.
     */
    public static Response getLicencedCarrierModules(RequestHandler requestHandler, File hvs32RootPath, List<String> hvsFrachtfuehrerTypList) {
        if (hvs32RootPath == null) {
            Exception e = new Exception("HVS32 rootpath is null!");
            // A null root path yields error COM10E00100 before any file access.
            return ErrorHandler.createErrorResponse(requestHandler, 3, "COM10E00100", e, false);
        }
        
        if (hvsFrachtfuehrerTypList == null) {
            Exception e = new Exception("hvsFrachtfuehrerTypList is null!");
            return ErrorHandler.createErrorResponse(requestHandler, 3, "UNKNOWN_ERRORCODE", e, false);
        }
        
        // Read Lizenz.ini from HVS32 root path
        final File lizenzIniFile = new File(hvs32RootPath, "Lizenz.ini");
        // Load properties from Lizenz.ini
        final Properties p = new Properties();
        try (FileInputStream fis = new FileInputStream(lizenzIniFile)) {
            p.load(fis);
        } catch (Throwable t) {
            // Any failure opening or parsing the file yields COM10E00200.
            return ErrorHandler.createErrorResponse(requestHandler, 3, "COM10E00200", t, false);
        }
        
        // Determine licenced HVS carrier types: every key whose value starts with "ON~"
        try {
            // Iteration follows the Properties hash order, so the order of the added types is not
            // fixed. The list is not cleared first, so existing entries stay.
            for (Object key : p.keySet()) {
                final String value = p.getProperty(key.toString());
                // The prefix check is case-sensitive: "X=ON~1" adds "X", while "X=on~1" and "X=ON"
                // add nothing.
                if (value != null && value.startsWith("ON~")) {
                    hvsFrachtfuehrerTypList.add(key.toString());
                }
            }
        } catch (Exception e) {
            Response errorResponse = ErrorHandler.createErrorResponse(requestHandler, 3, "UNKNOWN_ERRORCODE", e, false);
            return errorResponse;
        }
        
        return new Response(requestHandler);
    }
}
