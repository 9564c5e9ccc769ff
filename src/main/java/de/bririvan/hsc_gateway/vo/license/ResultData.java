/*
 * Holds the result of one SQL statement request: a list of rows, each a String-keyed map of
 * values, plus a map of license ini values. Both start empty and can be replaced through the
 * setters. The getters return the live collections, not copies.
 */
package de.bririvan.hsc_gateway.vo.license;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Ergebnis einer Anfrage &uuml;ber SQL Statement
 * 
 *
 */
public class ResultData {
	/**
	 * Ergebnis des angefragten Statements
	 */
	private List<Map<String, Object>> sqlResult = new CopyOnWriteArrayList<>();
	/**
	 * Werte der Lizenz-Ini
	 */
	private Map<String, Object> lizenzIni = new HashMap<>();

	/**
	 * The default is a CopyOnWriteArrayList, so rows can be appended while other threads iterate.
	 * The setter can swap in any List implementation.
	 */
	public List<Map<String, Object>> getSqlResult() {
		return sqlResult;
	}

	public void setSqlResult(List<Map<String, Object>> sqlResult) {
		this.sqlResult = sqlResult;
	}

	public Map<String, Object> getLizenzIni() {
		return lizenzIni;
	}

	public void setLizenzIni(Map<String, Object> lizenzIni) {
		this.lizenzIni = lizenzIni;
	}
}
