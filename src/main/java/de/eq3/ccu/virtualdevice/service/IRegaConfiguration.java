package de.eq3.ccu.virtualdevice.service;

/**
 * Einstellungen für die Anbindung von ReGa an die virtuellen Geräte.
 */
public interface IRegaConfiguration {

	/** Im Debug-Modus wird 127.0.0.1 in Callback-URLs durch {@link #getRegaIp()} ersetzt. */
	boolean isDebug();

	String getRegaIp();

	/** Datei, in der die angemeldeten ReGa-Callbacks (URL und Interface-Id) gehalten werden. */
	String getHandlerFilePath();
}
