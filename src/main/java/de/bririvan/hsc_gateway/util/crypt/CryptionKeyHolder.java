package de.bririvan.hsc_gateway.util.crypt;

/**
 * Gekapselter Schlüssel zum Chiffrieren und Dechiffrieren von Daten
 *
 */
public class CryptionKeyHolder {

	/**
	 * Symmetrischer Schlüssel, verschleiert abgelegt und über SBACryptUtil
	 * entschlüsselt
	 */
	public static final String ENCRYPTION_KEY = SBACryptUtil.sbaDecrypt("KmoYZHpqTlQ+Sn5zZGlUe15XRUcNDBlBZw9eSWo6QWU=");
}
