/*
 * Models one selectable choice inside an option group, with its amount and the modifiesPrice flag
 * that MenuProduct's price code reads: false adds the amount to the price, while true or null lets
 * it replace the base price. weight feeds the rounded-up speciality pricing. selected,
 * quantitySelected and pizzaPizzaIngredientCount are client-side state without JSON names. The
 * three label methods build display text from name and amount, and equals with hashCode let option
 * groups compare details as sets.
 */
package com.privodex.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.Format;

public class MenuProductOptionDetail implements Serializable {

  private static final long serialVersionUID = 2137973396132268201L;
  @SerializedName("id")
  Long id;
  @SerializedName("name")
  String name;
  @SerializedName("amount")
  Double amount;
  @SerializedName("modifiesPrice")
  Boolean modifiesPrice;

  @SerializedName("description")
  String description;

  @SerializedName("weight")
  Double weight;

  @SerializedName("tags")
  String tags;

  @SerializedName("index")
  Long index;

  @SerializedName("maxQuantity")
  Integer maxQuantity;

  private boolean selected = false;
  /**
   * Only stored and returned here; nothing in these classes reads it for pricing.
   */
  private int quantitySelected = 0;
  private int pizzaPizzaIngredientCount = 0;//Sirve para el control de cantidad de ingredientes en las especialidades

  /**
   * The pattern 0.## prints at most two decimals and drops trailing zeros, so 2.50 prints as 2.5.
   */
  private static Format priceFormat = new DecimalFormat("0.##");


  public MenuProductOptionDetail() {
  }

  /**
   * Sets amount, which setPrice also writes. id stays null, so such a detail matches only other
   * null-id details in equals.
   */
  public MenuProductOptionDetail(String name, double price, boolean modifiesPrice) {
    this.name = name;
    this.amount = price;
    this.modifiesPrice = modifiesPrice;
  }

  public Boolean getModifiesPrice() {
    return modifiesPrice;
  }

  public int getQuantitySelected() {
    return quantitySelected;
  }

  public void setQuantitySelected(int quantitySelected) {
    this.quantitySelected = quantitySelected;
  }

  public void setModifiesPrice(Boolean modifiesPrice) {
    this.modifiesPrice = modifiesPrice;
  }


  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Double getAmount() {
    return amount;
  }

  public void setAmount(Double amount) {
    this.amount = amount;
  }

  public void setPrice(Double price) {
    this.amount = price;
  }

  public boolean isSelected() {
    return selected;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  /**
   * An amount above zero gets a bracketed suffix, with + only for added extras and the literal
   * text {0} before the number. Whole amounts print through intValue, so no .0 appears. Example:
   * name Queso, amount 3.0 and modifiesPrice false give Queso (+{0}3), and amount 2.5 gives Queso
   * (+{0}2.5).
   */
  public String getOptionName() {
    StringBuffer optionName = new StringBuffer(name);

    if (amount != null && amount > 0) {

      if (this.getModifiesPrice())
        optionName.append(" (").append("{0}");
      else
        optionName.append(" (").append("+{0}");

      if (amount - amount.intValue() != 0.0D) {
        optionName.append(priceFormat.format(amount));
      } else {
        optionName.append(amount.intValue());
      }
      optionName.append(")");
    }

    return optionName.toString();
  }

  /**
   * Only added extras (modifiesPrice false) show a price; a replacing detail shows its bare name.
   * Example: prefix $ and amount 1.5 give the name followed by (+$1.5).
   */
  public String getOptionNameForMyOrders(String prefixCurrency) {
    StringBuffer optionName = new StringBuffer(name);
    if (amount != null && amount > 0 && !this.getModifiesPrice()) {

      optionName.append(" (").append("+" + prefixCurrency);

      if (amount - amount.intValue() != 0.0D) {
        optionName.append(priceFormat.format(amount));
      } else {
        optionName.append(amount.intValue());
      }
      optionName.append(")");
    }

    return optionName.toString();
  }

  /**
   * The price suffix appears only when both flags are false; if either is true, only the bare name
   * is shown. The prefix follows the same + rule as getOptionName.
   */
  public String getOptionNameProductDetailList(String prefixCurrency, boolean itsHalfPizzaAndDontModifyPrice, boolean ispizzaPizzaWithIngredientes) {
    StringBuffer optionName = new StringBuffer(name);

    if (amount != null && amount > 0 && (itsHalfPizzaAndDontModifyPrice || ispizzaPizzaWithIngredientes) == false) {

      if (this.getModifiesPrice())
        optionName.append(" (").append(prefixCurrency);
      else
        optionName.append(" (").append("+" + prefixCurrency);

      if (amount - amount.intValue() != 0.0D) {
        optionName.append(priceFormat.format(amount));
      } else {
        optionName.append(amount.intValue());
      }
      optionName.append(")");
    }

    return optionName.toString();
  }

  @Override
  public boolean equals(Object obj) {

    if (obj == null) {
      return false;
    } else {
      MenuProductOptionDetail item2 = (MenuProductOptionDetail) obj;
      // A null id matches only a null id. amount or modifiesPrice being null throws.
      // selected is compared as well, so toggling selection changes equality. hashCode uses
      // only the id.
      if ((id == null ? item2.getId() == null : id.equals(item2.getId())) && amount.equals(item2.getAmount()) && modifiesPrice.equals(item2.getModifiesPrice()) && selected == item2.isSelected())
        return true;
      else
        return false;

    }

  }

  @Override
  public int hashCode() {
    return id != null ? id.hashCode() : 0;
  }

  @Override
  public String toString() {
    return "MenuProductOptionDetail [id=" + id + ", name=" + name + ", amount=" + amount + ", modifiesPrice=" + modifiesPrice + ", description=" + description + "]";
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }


  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Double getWeight() {
    return weight;
  }

  public void setWeight(Double weight) {
    this.weight = weight;
  }

  public String getTags() {
    return tags;
  }

  public void setTags(String tags) {
    this.tags = tags;
  }

  public Long getIndex() {
    return index;
  }


  /**
   * Both counter methods change the value by one with no bounds, so decrementing can go below
   * zero, and both return the new count.
   */
  public int incrementPizzaPizzaIngredientCounter() {
    this.setPizzaPizzaIngredientCount(getPizzaPizzaIngredientCount() + 1);
    return this.getPizzaPizzaIngredientCount();
  }

  public int decrementPizzaPizzaIngredientCounter() {
    this.setPizzaPizzaIngredientCount(getPizzaPizzaIngredientCount() - 1);
    return this.getPizzaPizzaIngredientCount();
  }

  public int getPizzaPizzaIngredientCount() {
    return pizzaPizzaIngredientCount;
  }


  public void setPizzaPizzaIngredientCount(int pizzaPizzaIngredientCount) {
    this.pizzaPizzaIngredientCount = pizzaPizzaIngredientCount;
  }


  public Integer getMaxQuantity() {
    return maxQuantity;
  }

  public void setMaxQuantity(Integer maxQuantity) {
    this.maxQuantity = maxQuantity;
  }


}
