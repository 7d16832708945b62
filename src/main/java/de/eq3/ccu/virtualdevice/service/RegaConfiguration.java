/*
 * Fixed holder implementing IRegaConfiguration. The three settings are set once in the constructor
 * and returned unchanged, with no checks or defaults, so null strings from missing settings pass
 * straight through.
 */
package de.eq3.ccu.virtualdevice.service;

/**
 * Die Einstellungen, die der Start aus der Einstellungsdatei liest.
 */
public class RegaConfiguration implements IRegaConfiguration {

	private final boolean debug;
	private final String regaIp;
	private final String handlerFilePath;

	public RegaConfiguration(boolean debug, String regaIp, String handlerFilePath) {
		this.debug = debug;
		this.regaIp = regaIp;
		this.handlerFilePath = handlerFilePath;
	}

	@Override
	public boolean isDebug() {
		return debug;
	}

	@Override
	public String getRegaIp() {
		return regaIp;
	}

	@Override
	public String getHandlerFilePath() {
		return handlerFilePath;
	}
}
