/*
 * Immutable holder of three strings set once in the constructor; toString combines all three.
 */
package de.bririvan.com_manager.vo.hvs;

public class HVSAuftraggeber {

	private final String agKurzName;
	private final String auftraggeberID;
	private final String agNr;

	public HVSAuftraggeber(String agKurzName, String auftraggeberID, String agNr) {
		this.agKurzName = agKurzName;
		this.auftraggeberID = auftraggeberID;
		this.agNr = agNr;
	}

	public String getAgKurzName() {
		return agKurzName;
	}

	public String getAuftraggeberID() {
		return auftraggeberID;
	}

	public String getAgNr() {
		return agNr;
	}

	@Override
	public String toString() {
		// agNr "7", agKurzName "K" and auftraggeberID "1" print as "7 (K_1)".
		return agNr + " (" + agKurzName + "_" + auftraggeberID + ")";
	}

}
