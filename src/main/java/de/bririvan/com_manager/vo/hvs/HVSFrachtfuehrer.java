/*
 * Immutable holder of three strings set once in the constructor; beschreibung is left out of
 * toString.
 */
package de.bririvan.com_manager.vo.hvs;

public class HVSFrachtfuehrer {

	private final String anzeigeName;
	private final String ffTyp;
	private final String beschreibung;

	public HVSFrachtfuehrer(String anzeigeName, String ffTyp, String beschreibung) {
		this.anzeigeName = anzeigeName;
		this.ffTyp = ffTyp;
		this.beschreibung = beschreibung;
	}

	public String getAnzeigeName() {
		return anzeigeName;
	}

	public String getFfTyp() {
		return ffTyp;
	}

	public String getBeschreibung() {
		return beschreibung;
	}

	@Override
	public String toString() {
		// ffTyp "T" and anzeigeName "N" print as "T (N)".
		return ffTyp + " (" + anzeigeName + ")";
	}

}
