package com.dravotro.disinfectsystem.modules.httpoption;

/**
 * One option of an option list sent by the server.
 */
public class HttpOption {
	
	private String optionText;

	public String getOptionText() {
		return optionText;
	}
	
}
