/*
 * Holds one orderable menu product, filled by Gson from the JSON keys in its @SerializedName
 * annotations, along with client state such as count, notes, discount and the promo fields. The
 * price methods walk the product's MenuProductOption groups and their MenuProductOptionDetail
 * entries. A detail whose modifiesPrice is false adds its amount, while the largest positive
 * amount among the other details replaces the base price. calculateMenuProductTotal picks one of
 * three pricing methods by matching tags against half_pizza, personal_pizza and
 * personal_half_pizza, so those strings and the pps_s_* strings must be set on the instance before
 * pricing.
 */
package com.privodex.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class MenuProduct implements Serializable, Cloneable {

  private static final long serialVersionUID = -6697915512091610763L;

  @SerializedName("id")
  Long id;

  @SerializedName("name")
  String name;

  @SerializedName("description")
  String description;

  /**
   * Filled from the JSON key index.
   */
  @SerializedName("index")
  Integer order;

  @SerializedName("price")
  Double price;

  /**
   * calculateMenuProductPrice applies discount only when this is true and the caller also passes
   * applyDiscount true.
   */
  @SerializedName("applyDiscount")
  boolean appliesDiscount;

  @SerializedName("optionGroups")
  ArrayList<MenuProductOption> options = new ArrayList<>();

  /**
   * Number of units ordered; the constructor sets 1 and every total multiplies by it.
   */
  private Integer count;
  private String notes;
  @SerializedName("image")
  String image;

  private boolean loaded = true;

  private MenuSection section;
  /**
   * A percentage, not an amount: 10 takes 10% off in calculateMenuProductPrice.
   */
  private double discount = 0;

  @SerializedName("rating")
  Integer rating;

  @SerializedName("tags")
  String tags;

  @SerializedName("hasCustomPhoto")
  boolean hasCustomPhoto;

  @SerializedName("isPriceFrom")
  boolean isPriceFrom;

  /**
   * Tag fragments tested with String.contains against tags. An empty value never matches in
   * calculateMenuProductTotal or checkAndSetProductPersonalPizza, because both check for an empty
   * string first.
   */
  public String half_pizza = "";
  public String personal_pizza = "";
  public String personal_half_pizza = "";
  //pps_s pizzapizza_setup
  public String pps_s_ingred_f = "";
  public String pps_s_ingred_1 = "";
  public String pps_s_ingred_2 = "";
  public String no_ingredient = "";

  public boolean isPersonalPizza = false;

  public boolean isInPromo = false;
  public String promo = "No Promo";
  public String tagPromoIdentifier = "";//Identificador de la promocion
  public Double promoPrice = 0.0d;//Precio de la promoción
  public boolean isPromoPickup = false;//promoción por pickup

  /**
   * Puts the five promo fields back to the initial values they are declared with.
   */
  public void resetPromoDataInProduct() {
    promo = "No Promo";
    tagPromoIdentifier = "";
    promoPrice = 0.0d;
    isInPromo = false;
    isPromoPickup = false;
  }

  /**
   * Object.clone makes a shallow copy, so the clone shares the options list, its options and
   * section with this product, and a selection changed on one shows on the other.
   */
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

  @Override
  public String toString() {
    String optionsStr = "";
    if (options != null) {
      for (int i = 0; i < options.size(); i++) {
        optionsStr = optionsStr + " " + options.toString();
      }
    }
    return "MenuProduct [id=" + id + ", name=" + name + ", count=" + count + "]" + optionsStr;
  }


  public String getDescription() {
    return description;
  }


  public void setDescription(String description) {
    this.description = description;
  }


  public Long getId() {
    return id;
  }


  public void setId(Long id) {
    this.id = id;
  }


  public String getName() {
    return name;
  }


  public void setName(String name) {
    this.name = name;
  }


  public ArrayList<MenuProductOption> getOptions() {
    return options;
  }


  public void setOptions(ArrayList<MenuProductOption> options) {
    this.options = options;
  }


  public boolean hasOptions() {
    return options != null && !options.isEmpty();
  }


  public Integer getOrder() {
    return order;
  }


  public void setOrder(Integer order) {
    this.order = order;
  }


  public Double getPrice() {
    return price;
  }


  public void setPrice(Double price) {
    this.price = price;
  }


  /**
   * Devuelve la última opción cuyo id coincide con el indicado,
   * o null si ninguna coincide.
   */
  public MenuProductOption getCurrentMenuProductOption(Long mayorId) {
    MenuProductOption menuProductOption = null;


    for (MenuProductOption option : this.options) {

      Long tmpId = option.getId();
      if (tmpId.equals(mayorId)) {

        menuProductOption = option;
      }
    }

    return menuProductOption;
  }


  /**
   * The optional first argument is a Boolean applyDiscount flag. An empty call, a null or a
   * non-Boolean value throws inside the try and leaves the default of true. Branch order matters:
   * a half_pizza match wins over the personal tags. Only the last branch can apply discount, since
   * the two pizza methods take no discount.
   */
  public double calculateMenuProductTotal(Object... objeto) {
    boolean applyDiscount = true;
    try {
      applyDiscount = (Boolean) objeto[0];
    } catch (Exception e) {
    }
    if (this.getTags() != null) {
      if (!"".equals(half_pizza) && this.getTags().contains(half_pizza)) {
        return calculatePizzaPizzaWithEspecialitiesPrice() * this.getCount();
      } else if ((!"".equals(personal_half_pizza) && this.getTags().contains(personal_half_pizza))
          || (!"".equals(personal_pizza) && this.getTags().contains(personal_pizza))) {
        return calculatePizzaPizzaWithIngredientsPrice() * this.getCount();
      } else
        return calculateMenuProductPrice(applyDiscount) * this.getCount();
    }
    return calculateMenuProductPrice(applyDiscount) * this.getCount();

  }


  /**
   * Starts from price, then reads each option in one of two ways: SINGLE and OPTIONAL modes use
   * the isSelected flags on getDetails, and any other mode, including a null mode, uses the
   * getSelectedDetails list. Example: price 10, selected replacing details 12 and 15, and an added
   * detail 2 give maxModifier 15 and a result of 17; with appliesDiscount, discount 10 and
   * applyDiscount true this becomes 15.3. Any exception, such as a null price being unboxed, is
   * printed and 0 is returned.
   */
  public Double calculateMenuProductPrice(boolean applyDiscount) {
    try {
      double productPrice = price;
      double sumAdditional = 0;
      double maxModifier = 0;

      if (options != null) {
        for (MenuProductOption option : options) {

          if ((option.getSelectionMode() == MenuProductOption.SelectionMode.SINGLE)
              || (option.getSelectionMode() == MenuProductOption.SelectionMode.OPTIONAL)) {

            for (MenuProductOptionDetail detail : option.getDetails()) {
              if (detail.isSelected()) {

                // Here and in the selectedDetails branch below a null modifiesPrice counts as a
                // replacing price.
                if (detail.getModifiesPrice() != null && !detail.getModifiesPrice()) {
                  sumAdditional = sumAdditional + detail.getAmount();
                } else {
                  if (detail.getAmount() > 0) {
                    if (detail.getAmount() > maxModifier) {
                      maxModifier = detail.getAmount();
                    }
                  }
                }
              }
            }

          } else {
            if (option.getSelectedDetails() != null) {
              for (MenuProductOptionDetail detail : option.getSelectedDetails()) {
                if (detail.getModifiesPrice() != null && !detail.getModifiesPrice()) {
                  sumAdditional = sumAdditional + detail.getAmount();
                } else {
                  if (detail.getAmount() > 0) {
                    if (detail.getAmount() > maxModifier) {
                      maxModifier = detail.getAmount();
                    }
                  }
                }
              }
            }
          }
        }
      }

      // A replacing amount discards the base price entirely; only added extras stack on top of it.
      if (maxModifier != 0) {
        productPrice = maxModifier + sumAdditional;
      } else {
        productPrice += sumAdditional;
      }

      if (applyDiscount) {
        if (isAppliesDiscount() && getDiscount() > 0) {
          productPrice = productPrice - ((productPrice * discount) / 100);
        }
      }
      return productPrice;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return 0d;
  }

  /**
   * Follows the same rules as calculateMenuProductPrice, but splits options by quantity instead of
   * selection mode, applies no discount and catches no exceptions. In options with any other
   * quantity, weighted extras are priced as a group: their weights are summed, rounded up to a
   * whole number and multiplied by the amount of the last weighted detail.
   */
  public Double calculatePizzaPizzaWithEspecialitiesPrice() {
    double productPrice = price;
    double sumAdditional = 0;
    double maxModifier = 0;

    double temporalPrice = 0;
    if (options != null) {
      for (MenuProductOption option : options) {
        if (option.getQuantity() == 1 || option.getQuantity() == 0) {
          for (MenuProductOptionDetail detail : option.getDetails()) {
            if (detail.isSelected()) {
              if (detail.getModifiesPrice() != null && !detail.getModifiesPrice()) {
                sumAdditional = sumAdditional + detail.getAmount();
              } else {
                if (detail.getAmount() > 0) {
                  if (detail.getAmount() > maxModifier) {
                    maxModifier = detail.getAmount();
                  }
                }
              }
            }
          }
        } else {
          if (option.getSelectedDetails() != null) {
            double sumEspecialitieAmount = 0;
            double regularAmount = 0;
            for (MenuProductOptionDetail detail : option.getSelectedDetails()) {
              if (detail.getModifiesPrice() != null && !detail.getModifiesPrice()) {
                if (detail.getWeight() != null) {
                  sumEspecialitieAmount += detail.getWeight();
                  regularAmount = detail.getAmount();
                } else {
                  // Unweighted extras are added to the total directly; temporalPrice also collects
                  // them but is overwritten when a weighted sum exists.
                  temporalPrice = temporalPrice + detail.getAmount();//precio sin topping + precio con ingredientes especiales
                  sumAdditional = sumAdditional + detail.getAmount();
                }
              } else {
                if (detail.getAmount() > 0) {
                  if (detail.getAmount() > maxModifier) {
                    maxModifier = detail.getAmount();
                  }
                }
              }
            }
            // Example: two selected specialities of weight 0.5 and amount 3 sum to 1.0 and cost 3;
            // weights 0.5 and 1.0 sum to 1.5, round up to 2 and cost 6.
            if (sumEspecialitieAmount != 0) {
              temporalPrice = regularAmount * Math.ceil(sumEspecialitieAmount);
              sumAdditional += temporalPrice;
            }
          }
        }
      }
    }

    if (maxModifier != 0) {
      productPrice = maxModifier + sumAdditional;
    } else {
      productPrice += sumAdditional;
    }
    return productPrice;
  }

  /**
   * Prices a product built either from two ingredient halves, tagged pps_s_ingred_1 and
   * pps_s_ingred_2, or from a single full option tagged pps_s_ingred_f. A first pass records which
   * of these carry a real ingredient, meaning a selected detail whose name is neither empty nor
   * no_ingredient. A second pass prices options as calculatePizzaPizzaWithEspecialitiesPrice does,
   * but charges the weighted speciality group only under the countIngredientes rule further down.
   * No discount is applied.
   */
  public Double calculatePizzaPizzaWithIngredientsPrice() {
    double productPrice = price;
    double temporalPrice = 0;
    double sumAdditional = 0;
    double maxModifier = 0;

    // existNegra and existCreme start true and mean that half has no real ingredient; existSteada
    // starts false and steadaEmpty starts true.
    boolean existSteada = false;
    boolean existNegra = true;
    boolean existCreme = true;
    boolean steadaEmpty = true;
    int countIngredientes = 0;

    if (options != null) {
      for (MenuProductOption option : options) {

        // String.contains matches an empty pattern, so while pps_s_ingred_1 is empty every option
        // with non-null tags passes this test; the same holds for the two tests below. Options are
        // visited in list order, so a halves option that comes after the full option sets
        // existSteada back to false.
        if (option.getTags() != null && option.getTags().contains(pps_s_ingred_1)) {
          if (option.getSelectedDetails() != null) {
            for (MenuProductOptionDetail detail : option.getSelectedDetails()) {
              if (detail != null && !detail.getName().equals("") && !detail.getName().equals(no_ingredient)) {
                //Si se ingreso un topping
                existNegra = false;
              }
            }
            existSteada = false;
          }
        }
        if (option.getTags() != null && option.getTags().contains(pps_s_ingred_2)) {
          if (option.getSelectedDetails() != null) {
            for (MenuProductOptionDetail detail : option.getSelectedDetails()) {
              if (detail != null && !detail.getName().equals("") && !detail.getName().equals(no_ingredient)) {
                //Si se ingreso un topping
                existCreme = false;
              }
            }

            existSteada = false;
          }
        }
        if (option.getTags() != null && option.getTags().contains(pps_s_ingred_f)) {
          if (option.getSelectedDetails() != null) {
            existSteada = true;
            for (MenuProductOptionDetail detail : option.getSelectedDetails()) {
              if (detail != null && !detail.getName().equals("") && !detail.getName().equals(no_ingredient)) {
                steadaEmpty = false;
              }
            }
          }
        }

      }

      // Cuenta las mitades sin ingrediente seleccionado
      if (!existSteada) {
        if (existNegra) {
          countIngredientes++;
        }
        if (existCreme) {
          countIngredientes++;
        }
      }

      // Declared outside the loop, so weights keep adding up across all options with any other
      // quantity instead of restarting for each option.
      double sumEspecialitieAmount = 0;
      for (MenuProductOption option : options) {
        if (option.getQuantity() == 1 || option.getQuantity() == 0) {
          for (MenuProductOptionDetail detail : option.getDetails()) {
            if (detail.isSelected()) {
              if (detail.getModifiesPrice() != null && !detail.getModifiesPrice()) {
                sumAdditional = sumAdditional + detail.getAmount();
              } else {
                if (detail.getAmount() > 0) {
                  if (detail.getAmount() > maxModifier) {
                    maxModifier = detail.getAmount();
                  }
                }
              }
            }
          }
        } else {
          if (option.getSelectedDetails() != null) {

            double regularAmount = 0;
            for (MenuProductOptionDetail detail : option.getSelectedDetails()) {
              if (detail.getModifiesPrice() != null && !detail.getModifiesPrice()) {
                if (detail.getWeight() != null) {
                  sumEspecialitieAmount += detail.getWeight();
                  regularAmount = detail.getAmount();
                } else {
                  temporalPrice = temporalPrice + detail.getAmount();//precio sin topping + precio con ingredientes especiales
                  sumAdditional = sumAdditional + detail.getAmount();
                }
              } else {
                if (detail.getAmount() > 0) {
                  if (detail.getAmount() > maxModifier) {
                    maxModifier = detail.getAmount();
                  }
                }
              }
            }
            if (sumEspecialitieAmount != 0) {
              if (existSteada) { //Si True la mitad tiene solo un ingrediente
                if (!steadaEmpty) {
                  sumEspecialitieAmount = Math.ceil(sumEspecialitieAmount);
                  temporalPrice = sumEspecialitieAmount * regularAmount;
                  sumAdditional += temporalPrice;
                }
              } else {
                // countIngredientes already holds the number of empty halves, and each option with
                // a nonzero cumulative weight adds one; the group is charged only on the step that
                // reaches exactly 2. Example: with one half empty the count is 1, so the first
                // weighted option makes 2 and is charged. With both halves empty the count is 2,
                // so the first makes 3 and nothing is charged. With no half empty, a second
                // weighted option is needed, and it is charged on the weight summed over both.
                countIngredientes++;
                if (countIngredientes == 2) {
                  sumEspecialitieAmount = Math.ceil(sumEspecialitieAmount);
                  temporalPrice = sumEspecialitieAmount * regularAmount;
                  sumAdditional += temporalPrice;
                }
              }
            }
          }
        }
      }
    }

    if (maxModifier != 0) {
      productPrice = maxModifier + sumAdditional;
    } else {
      productPrice += sumAdditional;
    }

    return productPrice;
  }


  /**
   * Two products are equal when they have the same id, the same options in any order and, for each
   * option, the same selected details compared as sets, with null matching only null. Their notes
   * must also be equal, again with null matching only null. count, price, discount and the promo
   * fields are ignored. Example: same id and selections, but notes "a" against null, gives false.
   */
  @Override
  public boolean equals(Object obj) {

    if (obj == null) {
      return false;

    } else {

      MenuProduct item2 = (MenuProduct) obj;

      if (this.getId().equals(item2.getId())) {

        ArrayList<MenuProductOption> options1 = this.getOptions();
        ArrayList<MenuProductOption> options2 = item2.getOptions();

        // Options are compared as sets, and the loop below pairs each option with its equal in
        // the other list, so order does not matter.
        if (options1.containsAll(options2) && options2.containsAll(options1)) {


          for (int i = 0; i < options1.size(); i++) {
            // indexOf calls MenuProductOption.equals, the same test the containsAll check just
            // passed, so a matching index is always found.
            MenuProductOption option2 = options2.get(options2.indexOf(options1.get(i)));
            if (options1.get(i).getSelectedDetails() != null && option2.getSelectedDetails() != null) {
              if (!options1.get(i).getSelectedDetails().containsAll(option2.getSelectedDetails()) || !option2.getSelectedDetails().containsAll(options1.get(i).getSelectedDetails())) {
                return false;
              }
            } else if (options1.get(i).getSelectedDetails() == null && option2.getSelectedDetails() != null) {
              return false;
            } else if (options1.get(i).getSelectedDetails() != null && option2.getSelectedDetails() == null) {
              return false;
            }
          }

          String note1 = this.getNotes();
          String note2 = item2.getNotes();

          if (note1 != null && note2 == null) {
            return false;
          } else if (this.getNotes() == null && note2 != null) {
            return false;
          } else {
            if (note1 != null && note2 != null) {
              if (!note1.equals(note2)) {
                return false;
              }
            }
          }


          return true;

        } else {
          return false;
        }

      } else {
        return false;
      }

    }

  }


  public Integer getCount() {
    return count;
  }


  public void setCount(Integer count) {
    this.count = count;
  }

  /**
   * Starts count at 1, so a product that never had setCount called totals one unit.
   */
  public MenuProduct() {
    super();
    this.setCount(1);
  }

  public String getNotes() {
    return notes;
  }

  public void setNotes(String notes) {
    this.notes = notes;
  }


  public String getImage() {
    return image;
  }


  public void setImage(String image) {
    this.image = image;
  }


  public boolean isLoaded() {
    return loaded;
  }


  public void setLoaded(boolean loaded) {
    this.loaded = loaded;
  }


  public MenuSection getSection() {
    return section;
  }

  public void setSection(MenuSection section) {
    this.section = section;
  }

  public double getDiscount() {
    return discount;
  }

  public void setDiscount(double discount) {
    this.discount = discount;
  }

  public Integer getRating() {
    return rating;
  }

  public void setRating(Integer rating) {
    this.rating = rating;
  }

  public String getTags() {
    return tags;
  }

  public void setTags(String tags) {
    this.tags = tags;
  }

  public boolean hasCustomPhoto() {
    return hasCustomPhoto;
  }

  public void setCustomPhoto(boolean hasCustomPhoto) {
    this.hasCustomPhoto = hasCustomPhoto;
  }

  public boolean isPriceFrom() {
    return this.isPriceFrom;
  }

  /**
   * Returns true for any of the three tag matches, with the same priority as
   * calculateMenuProductTotal. It sets isPersonalPizza only for the two personal tags; a
   * half_pizza match or no match leaves the flag unchanged, and nothing here sets it back to
   * false.
   */
  public boolean checkAndSetProductPersonalPizza() {

    if (this.getTags() != null) {
      if (!"".equals(half_pizza) && this.getTags().contains(half_pizza))
        return true;
      else if (!"".equals(personal_pizza) && this.getTags().contains(personal_pizza)) {
        isPersonalPizza = true;
        return true;
      } else if (!"".equals(personal_half_pizza) && this.getTags().contains(personal_half_pizza)) {
        isPersonalPizza = true;
        return true;
      }
    }

    return false;

  }

  public boolean isAppliesDiscount() {
    return appliesDiscount;
  }

  public void setAppliesDiscount(boolean appliesDiscount) {
    this.appliesDiscount = appliesDiscount;
  }

}
