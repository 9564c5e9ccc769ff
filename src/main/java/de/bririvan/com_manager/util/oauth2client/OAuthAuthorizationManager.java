/*
 * Keeps one OAuthClientAuthorization per server id in memory and mirrors the whole map to an
 * encrypted file. The single instance loads the file once when it is created, and every delete,
 * update or create rewrites the file in full. The mutating methods are synchronized so saves
 * cannot interleave, while reads go straight to the ConcurrentHashMap without a lock.
 */
package de.bririvan.com_manager.util.oauth2client;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.bririvan.com_manager.util.crypt.CryptUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OAuthAuthorizationManager {

    /**
     * The path is relative to the process's working directory. If the config folder does not
     * exist, the FileWriter in saveToFile fails and only a stack trace is printed.
     */
    private static final String FILE_PATH = "./config/oauth_data.enc";
    private static final String ENCRYPTION_PASSWORD = "your-secure-password"; // Verschlüsselungspasswort

    private static OAuthAuthorizationManager instance;
    private final Map<String, OAuthClientAuthorization> authorizations = new ConcurrentHashMap<>();

    private OAuthAuthorizationManager() {
        loadFromFile();
    }

    /**
     * Synchronized so that concurrent first calls create a single instance and load the file only
     * once.
     */
    public static synchronized OAuthAuthorizationManager getInstance() {
        if (instance == null) {
            instance = new OAuthAuthorizationManager();
        }
        return instance;
    }

    public OAuthClientAuthorization findAuthByClient(String id) {
        return authorizations.get(id);
    }

    public synchronized void deleteAuthByClient(String id) {
        authorizations.remove(id);
        saveToFile();
    }

    public synchronized void updateAuth(OAuthClientAuthorization auth) {
        authorizations.put(auth.getServerId(), auth);
        saveToFile();
    }

    public synchronized void createAuth(OAuthClientAuthorization auth) {
        authorizations.put(auth.getServerId(), auth);
        saveToFile();
    }

    /**
     * Reads only the first line, so the encrypted text written by saveToFile must fit on one line.
     * A missing file leaves the map empty, and a decryption or parse failure is printed and also
     * leaves it empty.
     */
    private void loadFromFile() {
        File file = new File(FILE_PATH);
        if (!file.exists()) return;

        try (BufferedReader reader = new BufferedReader(new FileReader(file, StandardCharsets.UTF_8))) {
            String encryptedContent = reader.readLine();
            if (encryptedContent != null) {
                String json = CryptUtil.decrypt(encryptedContent, ENCRYPTION_PASSWORD);
                Type type = new TypeToken<Map<String, OAuthClientAuthorization>>() {}.getType();
                Map<String, OAuthClientAuthorization> data = new Gson().fromJson(json, type);
                if (data != null) {
                    authorizations.putAll(data);
                }
            }
        } catch (Exception e) {
            e.printStackTrace(); // Logging für Fehleranalyse
        }
    }

    private void saveToFile() {
        // FileWriter truncates the file, so each save replaces the old content with the current
        // map as encrypted JSON.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(FILE_PATH, StandardCharsets.UTF_8))) {
            String json = new Gson().toJson(authorizations);
            String encryptedContent = CryptUtil.encrypt(json, ENCRYPTION_PASSWORD);
            writer.write(encryptedContent);
        } catch (Exception e) {
            e.printStackTrace(); // Logging für Fehleranalyse
        }
    }
}
