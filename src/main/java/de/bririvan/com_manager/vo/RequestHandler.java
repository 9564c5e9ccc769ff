/*
 * Immutable identity of the module or server a response belongs to, with a shared UNKNOWN instance
 * for each type. The type decides the key name used in toString.
 */
package de.bririvan.com_manager.vo;

public class RequestHandler {

	public static enum TYPE {
		MODULE,
		SERVER
	};

	public static final RequestHandler UNKNOWN_MODULE_ID = new RequestHandler(RequestHandler.TYPE.MODULE, "UNKNOWN", "");
	public static final RequestHandler UNKNOWN_SERVER_ID = new RequestHandler(RequestHandler.TYPE.SERVER, "UNKNOWN", "");

	private final TYPE type;
	private final String id;
	private final String nummericId;

	public RequestHandler(TYPE type, String id, String nummericId) {
		this.type = type;
		this.id = id;
		this.nummericId = nummericId;
	}

	public TYPE getType() {
		return type;
	}

	public String getId() {
		return id;
	}
	
	public String getNummericId() {
		return nummericId;
	}

	public String getTypeAsKey() {
		// Anything other than MODULE, a null type included, yields "serverID".
		return (type == RequestHandler.TYPE.MODULE ? "moduleID" : "serverID");
	}

	@Override
	public String toString() {
		// For example, type MODULE with id "X" gives moduleID="X".
		return getTypeAsKey() + "=\"" + id + "\"";
	}

}
