/*
 * Represents one option group of a menu product. details holds the choices loaded from the JSON
 * key options, while selectedDetails holds the picked ones and is filled only through its setter.
 * calculateSelectionMode turns quantity, minQuantity and maxQuantity into a SelectionMode.
 * MenuProduct's price code uses that mode to choose between the isSelected flags on details and
 * the selectedDetails list, and the mode stays null until that method or setSelectionMode runs.
 */
package com.privodex.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class MenuProductOption implements Serializable {

  private static final long serialVersionUID = -6711972805065278415L;
  @SerializedName("id")
  Long id;

  @SerializedName("options")
  ArrayList<MenuProductOptionDetail> details;
  private ArrayList<MenuProductOptionDetail> selectedDetails;
  @SerializedName("name")
  String name;

  @SerializedName("tags")
  String tags;

  @SerializedName("quantity")
  Integer quantity;

  @SerializedName("maxQuantity")
  Integer maxQuantity;

  @SerializedName("minQuantity")
  Integer minQuantity;

  /**
   * calculateSelectionMode assigns only OPTIONAL, SINGLE and EXTENDED; NONE is never set here.
   */
  public enum SelectionMode {NONE, OPTIONAL, SINGLE, EXTENDED}

  private MenuProductOption.SelectionMode selectionMode;

  public MenuProductOption() {
    super();

    // details starts as an empty list rather than null, so a group created in code can be priced
    // and compared before any details are added.
    details = new ArrayList<>();
  }


  public Integer getQuantity() {
    return quantity;
  }

  public void setQuantity(Integer quantity) {
    this.quantity = quantity;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public ArrayList<MenuProductOptionDetail> getDetails() {
    return details;
  }

  public void setDetails(ArrayList<MenuProductOptionDetail> details) {
    this.details = details;
  }

  @Override
  public String toString() {
    return details.size() + " MenuProductOption [quantity=" + quantity + ", details=" + details + ", name=" + name + ", id=" + id + "]";
  }


  /**
   * Two groups are equal when they have the same id and the same details compared as sets.
   * selectedDetails is not compared here; MenuProduct.equals checks it separately. hashCode uses
   * only id, which equal groups always share.
   */
  @Override
  public boolean equals(Object obj) {

    if (obj == null) {
      return false;

    } else {

      MenuProductOption item2 = (MenuProductOption) obj;

      if (this.id.equals(item2.getId())) {

        ArrayList<MenuProductOptionDetail> details1 = this.getDetails();
        ArrayList<MenuProductOptionDetail> details2 = item2.getDetails();

        if (details1.containsAll(details2) && details2.containsAll(details1)) {


          return true;

        } else
          return false;

      } else
        return false;

    }

  }

  @Override
  public int hashCode() {
    return id != null ? id.hashCode() : 0;
  }

  public ArrayList<MenuProductOptionDetail> getSelectedDetails() {
    return selectedDetails;
  }

  public void setSelectedDetails(ArrayList<MenuProductOptionDetail> selectedDetails) {
    this.selectedDetails = selectedDetails;
  }

  public String getTags() {
    return tags;
  }


  public void setTags(String tags) {
    this.tags = tags;
  }

  public Integer getMaxQuantity() {
    return maxQuantity;
  }

  public void setMaxQuantity(Integer maxQuantity) {
    this.maxQuantity = maxQuantity;
  }

  public Integer getMinQuantity() {
    return minQuantity;
  }

  public void setMinQuantity(Integer minQuantity) {
    this.minQuantity = minQuantity;
  }

  public SelectionMode getSelectionMode() {
    return selectionMode;
  }

  public void setSelectionMode(SelectionMode selectionMode) {
    this.selectionMode = selectionMode;
  }

  /**
   * Traced rules: with no min and no max, quantity alone decides (0 gives OPTIONAL, 1 gives
   * SINGLE, anything else EXTENDED), and min 0 with max 0 falls back to that same quantity rule.
   * Min 0 with any other max gives EXTENDED if some detail allows more than one unit, otherwise
   * OPTIONAL. Min 1 gives SINGLE when max is 1 or 0, and OPTIONAL otherwise, for example max 3 or
   * null. Any other min gives EXTENDED. With min null but max set, nothing is assigned and the
   * previous mode stays.
   */
  public void calculateSelectionMode() {
    if (this.getMinQuantity() == null && this.getMaxQuantity() == null && this.getQuantity() != null) {
      // rango no definido
      switch (this.getQuantity()) {
        case 0:
          this.setSelectionMode(MenuProductOption.SelectionMode.OPTIONAL);
          break;
        case 1:
          this.setSelectionMode(MenuProductOption.SelectionMode.SINGLE);
          break;
        default:
          this.setSelectionMode(MenuProductOption.SelectionMode.EXTENDED);
          break;
      }
    } else if (this.getMinQuantity() != null) {

      if (this.getMinQuantity() == 0) {//opcional

        // A null maxQuantity means no upper limit.
        if (this.getMaxQuantity() == null || this.getMaxQuantity() != 0) {

          boolean multipleDetails = false;
          for (MenuProductOptionDetail detail : this.getDetails()) {
            if (detail.getMaxQuantity() != null && detail.getMaxQuantity() > 1) {
              multipleDetails = true;
              break;
            }
          }

          if (multipleDetails) {
            this.setSelectionMode(MenuProductOption.SelectionMode.EXTENDED);
          } else {
            this.setSelectionMode(MenuProductOption.SelectionMode.OPTIONAL);
          }

        } else if (this.getQuantity() != null) {
          // rango no definido
          switch (this.getQuantity()) {
            case 0:
              this.setSelectionMode(MenuProductOption.SelectionMode.OPTIONAL);
              break;
            case 1:
              this.setSelectionMode(MenuProductOption.SelectionMode.SINGLE);
              break;
            default:
              this.setSelectionMode(MenuProductOption.SelectionMode.EXTENDED);
              break;
          }
        }
      } else if (this.getMinQuantity() == 1) {//Existe una sola opcion seleccionable
        if (this.getMaxQuantity() == null || (this.getMaxQuantity() != this.getMinQuantity() && this.getMaxQuantity() != 0)) {
          this.setSelectionMode(MenuProductOption.SelectionMode.OPTIONAL);
        } else {
          this.setSelectionMode(MenuProductOption.SelectionMode.SINGLE);
        }
      } else {
        this.setSelectionMode(MenuProductOption.SelectionMode.EXTENDED);
      }
    }
  }
}
