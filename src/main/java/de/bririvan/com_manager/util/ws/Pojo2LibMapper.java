/*
 * Converts internal Response objects into the library's ComMngr response types for the web
 * service. createComMngrResponse copies the common status and error fields, and each specialised
 * method starts from that base and wraps it in its own type. List data is added only when the
 * source has the matching subtype; otherwise the result carries just the status fields. An
 * attached exception becomes a plain-text stack trace that includes every cause.
 */
package de.bririvan.com_manager.util.ws;

import de.bririvan.com_manager.bo.modules.AbstractModuleConfig;
import de.bririvan.com_manager.vo.DownloadFileResponse;
import de.bririvan.com_manager.vo.ModuleListResponse;
import de.bririvan.com_manager.vo.Response;
import de.bririvan.com_manager.vo.ServerListResponse;
import de.bririvan.commanager.com.vo.response.ComMngrModule;
import de.bririvan.commanager.com.vo.response.ComMngrResponse;
import de.bririvan.commanager.com.vo.response.ComMngrResponseDownload;
import de.bririvan.commanager.com.vo.response.ComMngrResponseModules;
import de.bririvan.commanager.com.vo.response.ComMngrResponseServers;

public class Pojo2LibMapper {
	
	/**
	 * src is dereferenced at once, so it must not be null; errorDetail stays null when the
	 * response carries no exception.
	 */
	public static ComMngrResponse createComMngrResponse(Response src) {
		ComMngrResponse dest = new ComMngrResponse();
		
		dest.setStatusCode(src.getStatusCode());
		dest.setResponseType(src.getResponseType());
		dest.setErrorTextEN(src.getErrorTextEN());
		dest.setErrorTextDE(src.getErrorTextDE());
		dest.setErrorDetail(getErrorText(src.getException()));
		
		return dest;
	}
	
	
	public static ComMngrResponseDownload createComMngrResponseDownload(Response src) {
		ComMngrResponse r = createComMngrResponse(src);
		ComMngrResponseDownload dest = new ComMngrResponseDownload(r);
		
		// A Response of any other type still yields a download response, with only the status and
		// error fields filled.
		if(src instanceof DownloadFileResponse) {
			for(String s : ((DownloadFileResponse)src).getFiles()) {
				dest.addFile(s);
			}
		}
		
		return dest;
	}
	
	
	public static ComMngrResponseModules createComMngrResponseModules(Response src) {
		ComMngrResponse r = createComMngrResponse(src);
		ComMngrResponseModules dest = new ComMngrResponseModules(r);
		
		if(src instanceof ModuleListResponse) {
			ModuleListResponse mlr = (ModuleListResponse)src;
			
			// Modules are emitted in the map's own iteration order and entries with a null config
			// are skipped; the key serves only for the lookup, and the module id is copied as it
			// is.
			for(String key : mlr.getModules().keySet()) {
				AbstractModuleConfig config = mlr.getModules().get(key);
				
				if(config == null)
					continue;
				
				ComMngrModule m = new ComMngrModule();
				
				m.setDisplayName(config.getDisplayName());
				m.setAgId(config.getAgId());
				m.setDownloadModule(config.isDownloadModule());
				m.setEdiModule(config.isEdiModule());
				m.setFfType(config.getFfType());
				m.setModuleId(config.getModuleId());
				m.setNote(config.getNote());
				
				dest.addModule(m);
			}
		}
		
		return dest;
	}
	
	
	public static ComMngrResponseServers createComMngrResponseServers(Response src) {
		ComMngrResponse r = createComMngrResponse(src);
		ComMngrResponseServers dest = new ComMngrResponseServers(r);
		
		if(src instanceof ServerListResponse) {
			for(String s : ((ServerListResponse)src).getServerList()) {
				dest.addServer(s);
			}
		}
		
		return dest;
	}
	
	
	/**
	 * Builds the trace as the exception's toString, then one "\t at frame" line per stack element,
	 * then a "Cause by:" block of the same shape for each cause; for an exception that wraps one
	 * cause this gives two blocks, all ending in CRLF.
	 */
	private static String getErrorText(Throwable error) {
		if(error == null)
			return null;
		
		Throwable t = error;
		String trace = t.toString() + "\r\n";
		for(StackTraceElement e : t.getStackTrace()) {
			trace += "\t at " + e.toString() + "\r\n";
		}

		while(t.getCause() != null) {
			t = t.getCause();
			trace += "Cause by: " + t.toString() + "\r\n";
			for(StackTraceElement e : t.getStackTrace()) {
				trace += "\t at " + e.toString() + "\r\n";
			}
		}
		
		return trace;
	}
}
