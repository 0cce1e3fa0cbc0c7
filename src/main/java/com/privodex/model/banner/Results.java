package com.privodex.model.banner;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * What a banner leads to: the image shown over the results and the restaurants (branches) it
 * links to.
 */
@SuppressWarnings("serial")
public class Results implements Serializable {
	private static final long serialVersionUID = 2817463522019384756L;

	@SerializedName("fileNameMobileV2")
	String fileNameMobileV2;

	@SerializedName("branches")
	ArrayList<Branches> branches;

	public String getFileNameMobileV2() {
		return fileNameMobileV2;
	}

	public ArrayList<Branches> getBranches() {
		return branches;
	}
}
