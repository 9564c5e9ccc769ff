/* Stand-in helper (part of the stand-ins for the UPS PLD upload server and for Microsoft's sign-in
 * and Graph hosts, which can't be had here): the self-signed certificate those HTTPS stand-ins
 * present, and the trust store that runs and tests hand to the JVM of the program. */
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The key pair is made once per folder with the JDK's keytool and kept there as
 * {@value #KEY_STORE}; {@value #TRUST_STORE} holds its certificate alone, for
 * {@code -Djavax.net.ssl.trustStore=<folder>/standin-trust.p12 -Djavax.net.ssl.trustStorePassword=changeit}.
 * The certificate names this machine (localhost, 127.0.0.1) and the Microsoft hosts the O365 code calls.
 */
public final class StandInTls
{
	public static final String KEY_STORE = "standin-key.p12";
	public static final String TRUST_STORE = "standin-trust.p12";
	public static final String PASSWORD = "changeit";

	private static final String ALIAS = "standin";
	private static final String SAN = "SAN=dns:localhost,ip:127.0.0.1,dns:login.microsoftonline.com,dns:graph.microsoft.com";

	private StandInTls()
	{
	}

	/**
	 * @return the server SSLContext with the folder's key pair, made first if the folder has none
	 */
	public static synchronized SSLContext serverContext(File dir) throws Exception
	{
		File keyFile = new File(dir, KEY_STORE);
		File trustFile = new File(dir, TRUST_STORE);
		if (!keyFile.isFile() || !trustFile.isFile()) {
			create(dir, keyFile, trustFile);
		}
		KeyStore ks = load(keyFile);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	private static void create(File dir, File keyFile, File trustFile) throws Exception
	{
		dir.mkdirs();
		keyFile.delete();
		String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", ALIAS, "-keyalg", "EC", "-groupname", "secp256r1",
				"-dname", "CN=localhost, O=stand-in", "-ext", SAN, "-validity", "3650", "-storetype", "PKCS12",
				"-keystore", keyFile.getPath(), "-storepass", PASSWORD).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0) {
			throw new IOException("keytool failed: " + out);
		}
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry(ALIAS, load(keyFile).getCertificate(ALIAS));
		try (OutputStream os = new FileOutputStream(trustFile)) {
			trust.store(os, PASSWORD.toCharArray());
		}
	}

	private static KeyStore load(File f) throws Exception
	{
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(f)) {
			ks.load(in, PASSWORD.toCharArray());
		}
		return ks;
	}
}
