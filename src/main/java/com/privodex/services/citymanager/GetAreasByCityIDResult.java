/*
 * Holds the areas that Gson reads from the reply's "data" array. Each getAreas call reorders the
 * stored list itself before copying entries into a fresh list, so the field ends up sorted as a
 * side effect.
 */
package com.privodex.services.citymanager;

import com.google.gson.annotations.SerializedName;
import com.privodex.model.Area;
import com.privodex.services.core.WSResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GetAreasByCityIDResult extends WSResult{
	@SerializedName("data")
	ArrayList<Area> areas = new ArrayList<Area>();

	// Returns the areas sorted by name, leaving out incomplete entries
	public ArrayList<Area> getAreas() {
		ArrayList<Area> areas = new ArrayList<Area>();
		for(Area area: getAreaSortByName()){
			if(assertArea(area)){
				areas.add(area);
			}
		}
		return areas;
	}
	private ArrayList<Area> getAreaSortByName(){
		Collections.sort(areas, new Comparator<Area>() {

			@Override
			public int compare(Area lhs, Area rhs) {
				if(!assertArea(lhs)){
					return assertArea(rhs) ? -1 : 0;
				}
				if(!assertArea(rhs)){
					return 1;
				}
				return lhs.getName().compareTo(rhs.getName());
			}
		});
		return areas;
	}
	private boolean assertArea(Area item){
		if(item == null || item.getId() == null || item.getName() == null){
			return false;
		}else{
			return true;
		}
		
	}

	public void setAreas(ArrayList<Area> areas) {
		this.areas = areas;
	}

	@Override
	public String toString() {
		return "GetAreasByCityIDResult [areas=" + areas + "]";
	}
	
}
