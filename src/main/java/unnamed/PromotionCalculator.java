/*
 * Works out two kinds of cart promotion, a two-for-one pairing and a three-part Happy Hour combo,
 * and turns the results into discount totals and view visibility. applyPromotions resets each
 * product and then, for each promotion whose day and hour window admits the given time, writes
 * isInPromo, promo, tagPromoIdentifier, promoPrice and isPromoPickup onto the cart products.
 * findMatchingTag matches products by tag, and markPromoSlot fills the Happy Hour slots. The has
 * and discount methods only read those product fields, so applyPromotions must run before them, as
 * updatePromoViews arranges.
 */
package unnamed;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privodex.model.MenuProduct;
import com.privodex.model.MenuProductOption;
import com.privodex.model.MenuProductOptionDetail;
import com.privodex.model.PizzaPizzaPromotion;
import com.privodex.model.Restaurant;
import com.privodex.model.Session;
import com.privodex.utils.Pair;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PromotionCalculator {
	/**
	 * Variables necesarias para el patron singleton
	 */
	private static PromotionCalculator instance = null;

	/**
	 * Private, so instances come only from getInstance.
	 */
	private PromotionCalculator() {}

	/**
	 * Creates the single instance on the first call. The class keeps no other fields, so every
	 * method works only on the lists and views passed to it.
	 */
	public static PromotionCalculator getInstance() {
		if (instance==null)
			instance=new PromotionCalculator();

		return instance;
	}

	/**
	 * Changes the products in place and also sorts the caller's promotions list in place. A
	 * schedule has the form days:hours, for example 'L-V:1200-1500', and is split on ':' and then
	 * on '-'. Every match requires isInPromo to be false, so a product joins at most one group,
	 * and a promotion earlier in sorted order claims products before a later one can.
	 */
	public void applyPromotions(boolean isPickUp, ArrayList<MenuProduct> products, ArrayList<PizzaPizzaPromotion> promotions, int dayOfWeek, int hour) {
	       // Day 1 becomes 8, the value getDayIndex gives 'D', so the scale runs upward from 'L'
	       // at 2 to 'D' at 8 and a plain j <= day <= h test works.
	       if (dayOfWeek == 1)
	                       dayOfWeek = 8;
	       int i;
	       // Each product is reset before any promotion is tried. updatePromoViews calls this
	       // method again on the same cart products at each refresh.
	       for (i = 0; i < products.size(); i++) {
	                       products.get(i).resetPromoDataInProduct();
	       }

	       // Sorting by the promotions' own compareTo decides which promotion gets first claim on
	       // products that several of them could match.
	       Collections.sort(promotions);

	       for (i = 0; i < promotions.size(); i++)
	       {
	                       // Only these two names are handled, compared exactly, including case
	                       // and spaces; any other promotion is skipped.
	                       if (promotions.get(i).getName().equals("2x1") || promotions.get(i).getName().equals("Happy Hour"))
	                       {
	                                       // Definir los dias que aplica la promo
	                                       String[] schedule = promotions.get(i).getSchedule().split(":");
	                                       // schedule[0] is the day range and schedule[1] is the
	                                       // hour range. Day letters are not trimmed, so ' L'
	                                       // reaches getDayIndex with its space and maps to 0.
	                                       String[] range = schedule[0].split("-");
	                                       // A letter outside getDayIndex's table gives 0, which
	                                       // places that end below every day: 'X-S' admits days 2
	                                       // to 7.
	                                       int j = getDayIndex(range[0]);
	                                       int h = getDayIndex(range[1]);
	                                       boolean validPromo = false;
	                                       // A range that wraps past Sunday is also accepted. For
	                                       // example, with "V-L" (6 to 2), any day of 6 or later,
	                                       // or of 2 or earlier, passes.
	                                       if (dayOfWeek >= j && dayOfWeek <= h)
	                                                       validPromo = true;
	                                       else if (dayOfWeek >= j || dayOfWeek <= h)
	                                               if (h < j)
	                                                       validPromo = true;

	                                       // Si el dia actual aplica para la promo entonces se define las horas de la promocion
	                                       if (validPromo)
	                                       {
	                                                       // range, j and h are reused for the hour window; j
	                                                       // is overwritten again further down as a loop index.
	                                                       range = schedule[1].split("-");
	                                                       // Only the start is trimmed. Integer.parseInt
	                                                       // rejects surrounding spaces, so the end part must
	                                                       // come without any, as in '1200-1500'.
	                                                       range[0] = range[0].trim();
	                                                       // The hour argument is compared directly with these
	                                                       // integers, so it must be on the same scale: for
	                                                       // example 1430 checked against 1200-1500.
	                                                       j = Integer.parseInt(range[0]);
	                                                       h = Integer.parseInt(range[1]);

	                                                       validPromo = false;
	                                                       // "0000-0000" means all day. Otherwise the window is
	                                                       // inclusive, and a window that wraps past midnight,
	                                                       // such as 2200-0200, accepts hours of 2200 or later
	                                                       // and of 0200 or earlier.
	                                                       if ((range[0].equals("0000") && range[1].equals("0000")) || (hour >= j && hour <= h))
	                                                               validPromo = true;
	                                                       else if (hour >= j || hour <= h)
	                                                               if (h < j)
	                                                                       validPromo = true;


	                                                       // Tags are built only for a promotion that passes
	                                                       // both the day check and the hour check; any other
	                                                       // promotion leaves every product untouched.
	                                                       if (validPromo)
	                                                       {
	                                                                       // Variable con los tags de la promocion
	                                                                       ArrayList<String> tags = new ArrayList<String>();
																		   // Holds the promotion parameters split on ','. The
																		   // first part names the tags that bring a product
																		   // into a group, and for Happy Hour the second part
																		   // lists the tags whose price is halved.
																		   String[] SeparatedSchedule1;
	                                                                       // Happy Hour parameters such as 'pp_DRINK & pp_HHE,
	                                                                       // pp_ING3|pp_CUSTOM' give the trimmed tags
	                                                                       // [pp_DRINK, pp_HHE, pp_ING3, pp_CUSTOM]. The first
	                                                                       // part must contain '&' and a second part must
	                                                                       // follow the ',', or the indexing throws.
	                                                                       if (promotions.get(i).getName().equals("Happy Hour"))
	                                                                       {
	                                                                                       SeparatedSchedule1 = promotions.get(i).getParameters().split(",");
	                                                                                       tags.add(SeparatedSchedule1[0].split("&")[0].trim());
	                                                                                       tags.add(SeparatedSchedule1[0].split("&")[1].trim());
																		
	                                                                                       String[] tags1 = SeparatedSchedule1[1].split("\\|");
	                                                                                       // j serves as the index here; the product loop below
	                                                                                       // sets it back to 0.
	                                                                                       for(j=0; j<tags1.length; j++)
	                                                                                                       tags.add(tags1[j].trim());
	                                                                       }
	                                                                       else 
	                                                                       {
	                                                                                       // Reads its parameters from promotion i.
	                                                                                       SeparatedSchedule1 = promotions.get(i).getParameters().split(",");
	                                                                                       // A 2x1 promotion uses only the first comma part as
	                                                                                       // its single tag; anything after the first ',' is
	                                                                                       // ignored on this path.
	                                                                                       tags.add(SeparatedSchedule1[0].trim());
	                                                                       }

	                                                                       // Ciclo para leer los productos del carrito
	                                                                       for (j = 0; j < products.size(); j++)
	                                                                       {
	                                                                                       // Three slots that markPromoSlot fills: 0 for
	                                                                                       // pp_DRINK, 1 for pp_HHE and 2 for one ingredient
	                                                                                       // tag or a qualifying pp_CUSTOM. The list is rebuilt
	                                                                                       // for each candidate j, so slots never carry over
	                                                                                       // from one group to the next.
	                                                                                       ArrayList<Boolean> Combo = new ArrayList<Boolean>();
	                                                                                       Combo.add(false);
	                                                                                       Combo.add(false);
	                                                                                       Combo.add(false);
	                                                                                       // Tells whether product j carries any of the tags
	                                                                                       // and, if it carries several, which is the last in
	                                                                                       // tags order; markPromoSlot works with that tag.
	                                                                                       Pair<Boolean, String> mapping = findMatchingTag(products.get(j), tags);
	                                                                                       if (mapping.getFirst())
	                                                                                       {
	                                                                                                       // A product already claimed by an earlier group or
	                                                                                                       // an earlier promotion is not used again as a leader
	                                                                                                       // or as a partner.
	                                                                                                       if (!products.get(j).isInPromo)
	                                                                                                       {
	                                                                                                                       //Es Happy hour, primer item existe
	                                                                                                                       if (promotions.get(i).getName().equals("Happy Hour"))
	                                                                                                                       {
	                                                                                                                                       // Product j must fill a slot itself to lead a group.
	                                                                                                                                       // If it does not, for example a pp_CUSTOM pizza with
	                                                                                                                                       // too few ingredients, the loop moves on to the next
	                                                                                                                                       // product.
	                                                                                                                                       if (!markPromoSlot(Combo, mapping.getSecond(), products.get(j)))
	                                                                                                                                                       continue;
	                                                                                                                                       // maxPower holds the slot count after the last
	                                                                                                                                       // accepted partner. Each successful markPromoSlot
	                                                                                                                                       // raises the count by exactly one, so each accepted
	                                                                                                                                       // partner is appended to combos, and combos holds
	                                                                                                                                       // two partners once all three slots are full.
	                                                                                                                                       int maxPower = 0;
	                                                                                                                                       ArrayList<Integer> combos = new ArrayList<Integer>();
	                                                                                                                                       // Partners are searched only after j in cart order,
	                                                                                                                                       // so the earliest product of a group leads it and
	                                                                                                                                       // gives the group its identifier.
	                                                                                                                                       int n = j + 1;

	                                                                                                                                       while(n < products.size())
	                                                                                                                                       {
	                                                                                                                                                       Pair<Boolean, String> mapping2 = findMatchingTag(products.get(n), tags);
	                                                                                                                                                       if (mapping2.getFirst())
	                                                                                                                                                       {
	                                                                                                                                                                       if (!products.get(n).isInPromo)
	                                                                                                                                                                       {
	                                                                                                                                                                                       // A partner whose tag maps to a filled slot, such as
	                                                                                                                                                                                       // a second drink, gets false and is passed over
	                                                                                                                                                                                       // without being claimed, so it stays free for a
	                                                                                                                                                                                       // later group.
	                                                                                                                                                                                       boolean prueba = markPromoSlot(Combo, mapping2.getSecond(), products.get(n));
	                                                                                                                                                                                       if (prueba)
	                                                                                                                                                                                       {
	                                                                                                                                                                                                       int power = countTrue(Combo);
	                                                                                                                                                                                                       if (power > maxPower)
	                                                                                                                                                                                                       {
	                                                                                                                                                                                                                       combos.add(n);
	                                                                                                                                                                                                                       maxPower = power;
	                                                                                                                                                                                                       }
	                                                                                                                                                                                       }
	                                                                                                                                                                                       // The group is written only once all three slots are
	                                                                                                                                                                                       // full. If the scan ends first, no product is
	                                                                                                                                                                                       // changed and the slots marked during this scan are
	                                                                                                                                                                                       // discarded.
	                                                                                                                                                                                       if (Combo.get(0) == true && Combo.get(1)== true && Combo.get(2) == true)
	                                                                                                                                                                                       {
	                                                                                                                                                                                                       products.get(j).isInPromo = true;
	                                                                                                                                                                                                       products.get(j).promo = promotions.get(i).getName();
	                                                                                                                                                                                                       // The leader's index j, as text, becomes the
	                                                                                                                                                                                                       // identifier shared by all three members, and the
	                                                                                                                                                                                                       // halving pass below selects by it. A leader at
	                                                                                                                                                                                                       // index 2 with partners at 4 and 5 gives all three
	                                                                                                                                                                                                       // the identifier '2'.
	                                                                                                                                                                                                       products.get(j).tagPromoIdentifier = "" + j;
// Set product 1
	                                                                                                                                                                                                       products.get(combos.get(0)).isInPromo = true;
	                                                                                                                                                                                                       // combos.get(0) and combos.get(1) are the two
	                                                                                                                                                                                                       // partners, in the order the scan found them.
	                                                                                                                                                                                                       products.get(combos.get(0)).promo = promotions.get(i).getName();
	                                                                                                                                                                                                       products.get(combos.get(0)).tagPromoIdentifier = "" + j;
// Set product 2
	                                                                                                                                                                                                       products.get(combos.get(1)).isInPromo = true;
	                                                                                                                                                                                                       products.get(combos.get(1)).promo = promotions.get(i).getName();
	                                                                                                                                                                                                       products.get(combos.get(1)).tagPromoIdentifier = "" + j;

	                                                                                                                                                                                                       // Scans the whole cart and halves the price of each
	                                                                                                                                                                                                       // product that has this group's identifier and a tag
	                                                                                                                                                                                                       // from the second comma part. With the example tags
	                                                                                                                                                                                                       // above, a pp_ING3 pizza totalling 18 gets
	                                                                                                                                                                                                       // promoPrice 9, and the drink and pp_HHE members get
	                                                                                                                                                                                                       // no promoPrice here.
	                                                                                                                                                                                                       for(int k = 0; k < products.size(); k++)
	                                                                                                                                                                                                       {
   																																																		   
																																																		   String[] SeparatedSchedule2;
																								                                          {
		                                                                                                                                                                                                           // The parameters are split again for every k. tags2
		                                                                                                                                                                                                           // is not trimmed, but findMatchingTag trims each tag
		                                                                                                                                                                                                           // before comparing, so ' pp_ING3' still matches.
		                                                                                                                                                                                                           SeparatedSchedule2 = promotions.get(i).getParameters().split(",");
																														                                               String[] tags2 = SeparatedSchedule2[1].split("\\|");
																														                                               List<String> aEditMenuTagsFound = new ArrayList<String>(Arrays.asList(tags2));
		 																																// The raw ArrayList cast only adapts the List
		 																																// variable to findMatchingTag's parameter type; the
		 																																// object was built as an ArrayList.
		 																																Pair<Boolean, String> mapping3 = findMatchingTag(products.get(k), (ArrayList) aEditMenuTagsFound);  
	                                                                                                                                                                                                           
	                                                                                                                                                                                                           // The identifier test limits the change to this
	                                                                                                                                                                                                           // group's members, and the tag test keeps members
	                                                                                                                                                                                                           // whose tags appear only in the first part at their
	                                                                                                                                                                                                           // normal price.
	                                                                                                                                                                                                           if(products.get(k).tagPromoIdentifier.equals(""+j) && (boolean)mapping3.getFirst() == true)
	                                                                                                                                                                                                           {
	                                                                                                                                                                                                                           // happyHourDiscount later adds up these halved
	                                                                                                                                                                                                                           // values as the Happy Hour discount.
	                                                                                                                                                                                                                           products.get(k).promoPrice = products.get(k).calculateMenuProductTotal()/2.0;
	                                                                                                                                                                                                           }
																																																		  }
	                                                                                                                                                                                                       }
																																																	   // Ends the partner scan: n becomes size + 1 and the
																																																	   // n++ below makes it size + 2, still past the bound,
																																																	   // so the outer loop goes on to the next j.
																																																	   n = products.size()+1;                                                                                                                                                                                                    
	                                                                                                                                                                                       }
	                                                                                                                                                                       }
	                                                                                                                                                       }
	                                                                                                                                                       n++;
	                                                                                                                                       }
	                                                                                                                       }
	                                                                                                                       //no es Happy Hour
	                                                                                                                       else
	                                                                                                                       {
	                                                                                                                                       // Two-for-one pairs j with the first later product
	                                                                                                                                       // that matches the tag and is still free; no slot
	                                                                                                                                       // rules apply on this path.
	                                                                                                                                       int n = j + 1;
	                                                                                                                                       while(n < products.size())
	                                                                                                                                       {
	                                                                                                                                                       Pair<Boolean, String> mapping2 = findMatchingTag(products.get(n), tags);
	                                                                                                                                                       if (mapping2.getFirst())
	                                                                                                                                                       {
	                                                                                                                                                                       if (!products.get(n).isInPromo)
	                                                                                                                                                                       {
	                                                                                                                                                                                       // Si la promocion es pickup y es pickup o no retorna valido, si no continua con otro producto del carrito
	                                                                                                                                                                                       if (promotions.get(i).getDispatch().equals("pickup") && !isPickUp)
	                                                                                                                                                                                                       break;

	                                                                                                                                                                                       // For a pickup-only promotion on a non-pickup order,
	                                                                                                                                                                                       // the break above ends the scan and leaves j
	                                                                                                                                                                                       // unpaired. On a pickup order both members are
	                                                                                                                                                                                       // flagged, so hasPickupPromo can tell these pairs
	                                                                                                                                                                                       // apart. A dispatch other than 'pickup' applies to
	                                                                                                                                                                                       // any order.
	                                                                                                                                                                                       if (promotions.get(i).getDispatch().equals("pickup") && isPickUp)
	                                                                                                                                                                                       {
	                                                                                                                                                                                                       products.get(j).isPromoPickup = true;
	                                                                                                                                                                                                       products.get(n).isPromoPickup = true;
	                                                                                                                                                                                       }

	                                                                                                                                                                                       products.get(j).isInPromo = true;
	                                                                                                                                                                                       products.get(j).promo = promotions.get(i).getName();
	                                                                                                                                                                                       // Both members get the leader's index as their
	                                                                                                                                                                                       // shared identifier, which calculate2x1Discount uses
	                                                                                                                                                                                       // to count each pair once.
	                                                                                                                                                                                       products.get(j).tagPromoIdentifier = ""+j;
																															
	                                                                                                                                                                                       products.get(n).isInPromo = true;
	                                                                                                                                                                                       products.get(n).promo = promotions.get(i).getName();
	                                                                                                                                                                                       products.get(n).tagPromoIdentifier = ""+j;
	                                                                                                                                                                                       // Both members get promoPrice equal to the larger of
	                                                                                                                                                                                       // the two totals; on a tie the else branch gives the
	                                                                                                                                                                                       // same value. For totals 12 and 8 both get 12, and
	                                                                                                                                                                                       // calculate2x1Discount later counts the 8 as the
	                                                                                                                                                                                       // discount.
	                                                                                                                                                                                       if (products.get(j).calculateMenuProductTotal()>products.get(n).calculateMenuProductTotal())
	                                                                                                                                                                                       {
	                                                                                                                                                                                                       products.get(j).promoPrice = products.get(j).calculateMenuProductTotal();
	                                                                                                                                                                                                       products.get(n).promoPrice = products.get(j).calculateMenuProductTotal();
	                                                                                                                                                                                                       // As in the Happy Hour branch, this pushes n past
	                                                                                                                                                                                                       // the bound, so j gets exactly one partner.
	                                                                                                                                                                                                       n = products.size()+1;
	                                                                                                                                                                                       }
	                                                                                                                                                                                       else
	                                                                                                                                                                                       {
	                                                                                                                                                                                                       products.get(j).promoPrice = products.get(n).calculateMenuProductTotal();
	                                                                                                                                                                                                       products.get(n).promoPrice = products.get(n).calculateMenuProductTotal();
	                                                                                                                                                                                                       n = products.size()+1;
	                                                                                                                                                                                       }
	                                                                                                                                                                       }
	                                                                                                                                                       }
	                                                                                                                                                       n++;
	                                                                                                                                       }
	                                                                                                                       }
	                                                                                                       }
	                                                                                       }
	                                                                       }
	                                                       }
	                                       }
	                       }
	       }
}

		/**
		 * Maps the letters L, M, W, J, V, S and D to 2 through 8, the scale dayOfWeek uses once
		 * applyPromotions has moved 1 to 8. Matching is exact and case-sensitive, so a lowercase
		 * letter, a letter with surrounding spaces or any other string returns 0.
		 */
		public int getDayIndex(String SelectedDay)
		{
			int p = 0;
			if (SelectedDay.equals("L"))
			  p = 2;
			else if (SelectedDay.equals("M"))
			  p = 3;
			else if (SelectedDay.equals("W"))
			  p = 4;
			else if (SelectedDay.equals("J"))
			  p = 5;
			else if (SelectedDay.equals("V"))
			  p = 6;
			else if (SelectedDay.equals("S"))
			  p = 7;
			else if (SelectedDay.equals("D"))
			  p = 8;
			return p;
		}

		/**
		 * Counts the filled slots; Combo holds exactly three entries, so the result lies between 0
		 * and 3.
		 */
		private int countTrue(ArrayList<Boolean> arr)
		{
		  int cnt = 0;
		  for(Boolean b: arr)
		  {
		    if(b)
		      cnt++;
		  }
		  return cnt;
		}

		/**
		 * Fills the slot that tag belongs to and returns true only if that slot was still empty,
		 * so a second product of the same kind gets false and leaves slots unchanged. Slot 2 is
		 * shared by pp_ING3, pp_ING4, pp_ING5, pp_ING7 and pp_CUSTOM, so only one of them counts
		 * per group. Any other tag returns false. The slots list is changed in place, and
		 * tempProduct is read only for pp_CUSTOM.
		 */
		public boolean markPromoSlot(ArrayList<Boolean> slots, String tag, MenuProduct tempProduct)
		{
                       boolean result = false;
                       if (tag.equals("pp_DRINK") && slots.get(0) == false)
                       {
                                       result = true;
                                       slots.set(0, true);
                       }
                       else if (tag.equals("pp_HHE") && slots.get(1) == false)
                       {
                                       result = true;
                                       slots.set(1, true);
                       }
                       else if (tag.equals("pp_ING3") && slots.get(2) == false)
                       {
                                       result = true;
                                       slots.set(2, true);
                       }
                       else if (tag.equals("pp_ING4") && slots.get(2) == false)
                       {
                                       result = true;
                                       slots.set(2, true);
                       }
                       else if (tag.equals("pp_ING5") && slots.get(2) == false)
                       {
                                       result = true;
                                       slots.set(2, true);
                       }
                       else if (tag.equals("pp_ING7") && slots.get(2) == false)
                       {
                                       result = true;
                                       slots.set(2, true);
									   }
		       else if (tag.equals("pp_CUSTOM") && slots.get(2) == false)
		       {
		                       // Counts selected ingredient details across the whole-pizza option
		                       // and both half options, skipping details named 'Sin ingrediente',
		                       // and sums the weights of the 'Mitades' details.
		                       int counter = 0;
		                       double weight = 0;

		                       // Set true when either half option has a non-null selection, even
		                       // one that holds only 'Sin ingrediente' details.
		                       boolean firstHalf = false;
		                       for(MenuProductOption option : tempProduct.getOptions())
		                       {
		                               if (option.getName().equals("Ingredientes") && option.getSelectedDetails() != null)
		                               {
		                                       for (MenuProductOptionDetail detail : option.getSelectedDetails())
		                                       {
 													if (!detail.getName().equals("Sin ingrediente"))
		                                               counter++;
		                                       }
		                               }

		                               if (option.getName().equals("Ingredientes mitad 1") && option.getSelectedDetails() != null)
		                               {
		                                       for (MenuProductOptionDetail detail : option.getSelectedDetails())
		                                       {
		                                               if (!detail.getName().equals("Sin ingrediente"))
		                                                       counter++;
		                                       }
		                                       firstHalf = true;
		                               }

		                               if (option.getName().equals("Ingredientes mitad 2") && option.getSelectedDetails() != null)
		                               {
		                                       for (MenuProductOptionDetail detail : option.getSelectedDetails())
		                                       {
		                                               if (!detail.getName().equals("Sin ingrediente"))
		                                                       counter++;
		                                       }
		                                       firstHalf = true;
		                               }

		                               if (option.getName().equals("Mitades") && option.getSelectedDetails() != null)
		                               {
		                                       for (MenuProductOptionDetail detail : option.getSelectedDetails())
		                                       {
		                                               // Null details and details without a weight add
		                                               // nothing to the sum.
		                                               if(detail != null && detail.getWeight() != null)
		                                                       weight += detail.getWeight();
		                                       }
		                               }
		                       }

		                        // With firstHalf set, 5 counted ingredients are needed, for
		                        // example 3 on one half and 2 on the other, and the weight is not
		                        // consulted. Otherwise 3 ingredients are enough. Failing that, a
		                        // doubled weight of at least 5 qualifies, which means a summed
		                        // weight of 2.5 or more, such as 1.5 plus 1.0.
		                        if(firstHalf)
		                        {
		                                if (counter >= 5)
		                                {
		                                        result = true;
		                                        slots.set(2, true);
		                                }
		                        }
		                       else if (counter >= 3)
		                       {
		                               result = true;
		                               slots.set(2, true);
		                       }
		                       else if ((weight*2) >= 5)
		                       {
		                               result = true;
		                               slots.set(2, true);
		                       }
		               }		                    
		               // Stays false when no branch fired, including for a pp_CUSTOM product that
		               // misses every threshold.
		               return result;
		       }

       /**
        * Returns (true, tag) for the last tag, in list order, found in either the section's tags
        * or the product's own tags, and (false, 'No') when none matches. Tags are trimmed before
        * lookup, and a null tag collection counts as empty. getSection() must not be null, since
        * it is called before its tags are checked. For [pp_DRINK, pp_HHE] and a product tagged
        * with both, the result names pp_HHE.
        */
       private Pair<Boolean, String> findMatchingTag(MenuProduct product, ArrayList<String> tags)
       {
                       Pair<Boolean, String> mapping = new Pair<Boolean, String>(false, "No");
                       for (int t=0; t < tags.size(); t++)
                       {
                                       if (product.getSection().getTags() != null && product.getSection().getTags().contains(tags.get(t).trim()))
                                       {
                                                       mapping.setFirst(true);
                                                       mapping.setSecond(tags.get(t).trim());
                                       }
                                       if (product.getTags() != null && product.getTags().contains(tags.get(t).trim()))
                                       {
                                                       mapping.setFirst(true);
                                                       mapping.setSecond(tags.get(t).trim());
                                       }
                       }
                       return mapping;
	}

	  /**
	   * && binds tighter than ||, so this reads as (promotion restaurant and tagged pps_esp_half)
	   * or a name containing '30% de descuento'; the name test alone is enough, whatever the
	   * restaurant.
	   */
	  public boolean isHalfPromoProduct(Restaurant restaurant, Session session, MenuProduct menuProduct)
	  {
	    return isPromotionRestaurant(restaurant, session) && (menuProduct.getTags() != null && menuProduct.getTags().contains("pps_esp_half")) || menuProduct.getName().contains("30% de descuento");
	  }
	  
	/*****************************Valida si el restaurante maneja las promociones **************************************/
    public boolean isPromotionRestaurant(Restaurant restaurant, Session session)
    {
      // Checks the restaurant name for a fixed fragment that ends in a space, case-sensitively, so
      // a name where that fragment comes last without the space does not match.
      return restaurant.getName().contains("PizzaPizza ");
    }
    
    /**
     * Recomputes promotions on the session cart, which changes its products, then shows or hides
     * the two promo rows and their divider and returns the 2x1 and Happy Hour discounts added
     * together. For a restaurant that fails isPromotionRestaurant, promotions are still applied,
     * but no view is touched and 0 is returned.
     */
    public double updatePromoViews(Restaurant restaurant, Session session, RelativeLayout promo2x1Layout, RelativeLayout dividerLayout, RelativeLayout happyhourLayout, TextView amount2x1View, TextView happyhourTextView, TextView amountHappyHourView, DecimalFormat formatter)
    {
       // Must run first: the has and discount calls below only read the promo fields that this
       // call writes.
       this.applyPromotions(restaurant.isPickUp(), session.getCart().getProducts(), session.getCart().getPromotions(), session.getCart().getDayOfWeek(), session.getCart().getHour());

      double valorPromo2x = 0.0D;
      double valorPromoHH = 0.0D;
      boolean tiene2x1Images = false;
      boolean haveHappyHour = false;

      if (this.isPromotionRestaurant(restaurant, session))
      {
        // The 2x1 row appears when hasPickupPromo finds a pair usable for this dispatch mode. Its
        // amount is shown as '-', then the currency symbol, then the formatted discount.
        if (this.hasPickupPromo(restaurant.isPickUp(), session.getCart().getProducts()))
        {
          // The divider is shown when either row is shown; only the final else hides it again.
          promo2x1Layout.setVisibility(View.VISIBLE);
          dividerLayout.setVisibility(View.VISIBLE);
          valorPromo2x = this.calculate2x1Discount(session.getCart().getProducts());
          amount2x1View.setText("-" + session.getCurrencySymbol() + formatter.format(valorPromo2x));
          tiene2x1Images = true;
        }

        if (this.hasHappyHour(session.getCart().getProducts()))
        {
          happyhourTextView.setVisibility(View.VISIBLE);
          dividerLayout.setVisibility(View.VISIBLE);
          happyhourLayout.setVisibility(View.VISIBLE);
          valorPromoHH = this.happyHourDiscount(session.getCart().getProducts());
          amountHappyHourView.setText("-" + session.getCurrencySymbol() + formatter.format(valorPromoHH));
          haveHappyHour = true;
        }

        // With both rows shown they get top and bottom backgrounds; with one row shown it gets the
        // single background and the other row is hidden; with neither, both rows and the divider
        // are hidden.
        if (tiene2x1Images && haveHappyHour)
        {
          promo2x1Layout.setBackgroundResource(R.drawable.promo_top_background);
          happyhourLayout.setBackgroundResource(R.drawable.promo_bottom_background);
        }
        else if (tiene2x1Images && !haveHappyHour)
        {
          promo2x1Layout.setBackgroundResource(R.drawable.promo_single_background);
          happyhourLayout.setVisibility(View.GONE);
        }
        else if (!tiene2x1Images && haveHappyHour)
        {
          happyhourLayout.setBackgroundResource(R.drawable.promo_single_background);
          promo2x1Layout.setVisibility(View.GONE);
        }
        else
        {
          promo2x1Layout.setVisibility(View.GONE);
          happyhourLayout.setVisibility(View.GONE);
          dividerLayout.setVisibility(View.GONE);
        }

      }

      // A value stays 0 when its row was not shown, so the sum covers only the discounts that
      // apply.
      return valorPromoHH + valorPromo2x;
    }
    
    /*****************************Valida si existe alguna promoción 2x1 aplicable**************************************/
    public boolean hasPickupPromo(boolean isPickUp, ArrayList<MenuProduct> olds)
    {
      // True when some 2x1 product fits this order. A product flagged isPromoPickup counts only
      // when isPickUp is true, any unflagged 2x1 product counts on every order, and products with
      // another promo name are skipped.
      boolean haspromo = false;

      for (MenuProduct menuProduct : olds)
      {
        if (!menuProduct.promo.equals("2x1"))
          continue;
        if (isPickUp && menuProduct.isPromoPickup)
        {
          haspromo = true; break;
        }
        if (!menuProduct.isPromoPickup)
        {
          haspromo = true; break;
        }

      }

      return haspromo;
    }

  /*****************************Calcula el descuento de las promociones 2x1**************************************/
    public double calculate2x1Discount(ArrayList<MenuProduct> olds)
    {
      // Adds the cheaper member's total once for each 2x1 identifier; promosMax records the
      // identifiers already counted. The first pass takes a member whose promoPrice differs from
      // its own total, which is the cheaper one, since both members carry the larger total. The
      // second pass covers tied pairs, where neither member differs, by adding the first member
      // found. Totals 12 and 8 add 8; totals 9 and 9 add 9.
      double ammount = 0.0D;
      ArrayList promosMax = new ArrayList();

      for (MenuProduct menuProduct : olds)
      {
        if (!menuProduct.promo.equals("2x1"))
          continue;
        // promoPrice equals the product's own total for the pricier member, or for both members on
        // a tie. The identifier check stops a pair from being counted twice.
        if ((menuProduct.promoPrice.equals(menuProduct.calculateMenuProductTotal())) || (promosMax.contains(menuProduct.tagPromoIdentifier))) {
          continue;
        }
        promosMax.add(menuProduct.tagPromoIdentifier);
        ammount += menuProduct.calculateMenuProductTotal();
      }

      // Any 2x1 identifier still missing at this point belongs to a tied pair, and the total of
      // its first member is added once.
      for (MenuProduct menuProduct : olds)
        if ((menuProduct.promo.equals("2x1")) && (!promosMax.contains(menuProduct.tagPromoIdentifier)))
        {
          promosMax.add(menuProduct.tagPromoIdentifier);
          ammount += menuProduct.calculateMenuProductTotal();
        }

      return ammount;
    }


 //****************************** Valida si hay una promo Happy Hour
    public boolean hasHappyHour(ArrayList<MenuProduct> olds)
    {
      // True as soon as one product carries the Happy Hour promo name, whether or not any member
      // had its price halved.
      boolean haspromo = false;

      for (MenuProduct menuProduct : olds)
        if (menuProduct.promo.equals("Happy Hour"))
        {
          haspromo = true; break;
        }
      return haspromo;
    }
 
 //******************************* Suma los precios de promoción de los productos Happy Hour
    public double happyHourDiscount(ArrayList<MenuProduct> olds)
    {
      // Adds up the halved prices that applyPromotions stored in promoPrice; members with a zero
      // promoPrice add nothing. equals on boxed numbers compares type as well as value, so an
      // Integer 0 and a Double 0.0 must each be excluded. A group whose pp_ING3 pizza totals 18
      // adds 9.
      double ammount = 0.0D;

      for (MenuProduct menuProduct : olds)
        if ((menuProduct.promo.equals("Happy Hour")) && (!menuProduct.promoPrice.equals(Integer.valueOf(0))) && (!menuProduct.promoPrice.equals(Double.valueOf(0.0))))
        {
        	ammount += menuProduct.promoPrice.doubleValue();
        }
      return ammount;
    }
    
//******************************* Indica si hay promociones
  public boolean hasPromotions(ArrayList<PizzaPizzaPromotion> promotions) {
    // A null list and an empty list both count as having no promotions.
    return (promotions != null) && (promotions.size() > 0);
  }
}
