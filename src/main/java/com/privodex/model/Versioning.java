/*
 * Holds a version message read from JSON by Gson: a version string, a reinit count, titles and
 * messages in Spanish and Portuguese, and a list of VersionButton entries. The raw type string has
 * no accessor; callers get it only through getVersionType, which turns it into a
 * VersionMessageType constant and falls back to NONE for any text it does not know. Three string
 * constants give the button action values "closeApp", "reinitialize" and "closeDialogue".
 */
package com.privodex.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Versioning {

    @SerializedName("version")
    String Version;

	public String getVersion() {
		return Version;
	}

	public void setVersion(String version) {
		Version = version;
	}

	public int getReinitCount() {
		return ReinitCount;
	}

	public void setReinitCount(int reinitCount) {
		ReinitCount = reinitCount;
	}

	public String getSpanishTitle() {
		return SpanishTitle;
	}

	public void setSpanishTitle(String spanishTitle) {
		SpanishTitle = spanishTitle;
	}

	public String getPortugueseTitle() {
		return portugueseTitle;
	}

	public void setPortugueseTitle(String portugueseTitle) {
		this.portugueseTitle = portugueseTitle;
	}

	public String getPortugueseMessage() {
		return portugueseMessage;
	}

	public void setPortugueseMessage(String portugueseMessage) {
		this.portugueseMessage = portugueseMessage;
	}

	public String getSpanishMessage() {
		return spanishMessage;
	}

	public void setSpanishMessage(String spanishMessage) {
		this.spanishMessage = spanishMessage;
	}

	public ArrayList<VersionButton> getButtons() {
		return buttons;
	}

	public void setButtons(ArrayList<VersionButton> buttons) {
		this.buttons = buttons;
	}

	@SerializedName("reinitCount")
    int ReinitCount;

    /**
     * Read only by getVersionType, so adding a new JSON type value needs a matching case there, or
     * it comes out as NONE.
     */
    @SerializedName("type")
    String type;

	@SerializedName("spanishTitle")
	String SpanishTitle;

	@SerializedName("portugueseTitle")
	String portugueseTitle;

	@SerializedName("portugueseMessage")
	String portugueseMessage;

	@SerializedName("spanishMessage")
	String spanishMessage;

	@SerializedName("buttons")
	ArrayList<VersionButton> buttons;

    /**
     * Each constant carries an int from 0 to 6 that follows its place in the declaration, read
     * back through priority().
     */
    public enum VersionMessageType{
		NONE(0),
		HARDMESSAGE(1),
		APPSWAP(2),
		MUSTUPDATE(3),
		SHOULDUPDATE(4),
		REINITIALIZE(5),
		SOFTMESSAGE(6);

		private final int priority;
		VersionMessageType(int priority){
			this.priority = priority;
		}
		public int priority(){
			return priority;
		}
	}

	/**
	 * Only these strings are declared here as action values; VersionButton.action holds a plain
	 * string and does not check it against them.
	 */
	public static final String ButtonActionCloseApp = "closeApp";
	public static final String ButtonActionCloseReinitialize = "reinitialize";
	public static final String ButtonActionCloseDialog= "closeDialogue";


	/**
	 * Maps the JSON text to a constant by exact, case-sensitive match. For example, "mustUpdate"
	 * gives MUSTUPDATE with priority 3, and "MustUpdate" or any other string gives NONE with
	 * priority 0.
	 */
	public VersionMessageType getVersionType() {
		VersionMessageType _type;
		switch (type){
			case "hardMessage":
				_type = VersionMessageType.HARDMESSAGE;
				break;
			case "appSwap":
				_type = VersionMessageType.APPSWAP;
				break;
			case "mustUpdate":
				_type = VersionMessageType.MUSTUPDATE;
				break;
			case "shouldUpdate":
				_type = VersionMessageType.SHOULDUPDATE;
				break;
			case "reinitialize":
				_type = VersionMessageType.REINITIALIZE;
				break;
			case "softMessage":
				_type = VersionMessageType.SOFTMESSAGE;
				break;
			default:
				_type = VersionMessageType.NONE;
				break;
		}

		return _type;
	}

}
