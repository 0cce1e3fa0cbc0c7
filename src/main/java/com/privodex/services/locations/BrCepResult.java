/*
 * Carries the cep search results, which Gson reads from the response's data array into a list; the
 * list stays null when that key is absent.
 */
package com.privodex.services.locations;

import com.google.gson.annotations.SerializedName;
import com.privodex.model.CepsResult;
import com.privodex.services.core.WSResult;

import java.util.ArrayList;

public class BrCepResult extends WSResult {

    @SerializedName("data")
    ArrayList<CepsResult> ceps;

    public ArrayList<CepsResult> getCeps() {
        return ceps;
    }

    public void setCeps(ArrayList<CepsResult> ceps) {
        this.ceps = ceps;
    }

}
