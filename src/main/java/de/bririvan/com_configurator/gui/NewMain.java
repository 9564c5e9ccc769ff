/*
 * Prints the results of Crypter.encrypt for two fixed strings to standard output.
 */
package de.bririvan.com_configurator.gui;

import de.bririvan.smartutils.crypt.Crypter;

public class NewMain {

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
	System.out.println(Crypter.encrypt("<PASSWORD_PLACEHOLDER>"));
	System.out.println(Crypter.encrypt("<USER_PLACEHOLDER>"));
    }
}
