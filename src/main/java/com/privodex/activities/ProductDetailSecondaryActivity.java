/*
 * Lets the user pick the details of one product option, in one of two layouts chosen by an
 * experiment result. In slot mode there is one numbered button per slot. Tapping a button stores
 * it in selectedButton and opens dialog 74, whose list writes the chosen detail into that slot of
 * productOption's selected-details list. In list mode, plus and minus callbacks from the adapter
 * change each detail's quantitySelected, selectedDetails and remainingCount, and
 * updateCounterState repaints the header. onAcceptClick checks the picks, and startTracking
 * returns the option with RESULT_OK.
 */
package com.privodex.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TypefaceSpan;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.privodex.customtypeface.CustomTypefaceSpan;
import com.privodex.customtypeface.SpannableBuilder;
import com.privodex.model.MenuProductOption;
import com.privodex.model.MenuProductOptionDetail;
import com.privodex.model.Session;
import com.privodex.utils.ApiConfig;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import unnamed.ExperimentListener;
import unnamed.ExperimentManager;
import unnamed.ExperimentResult;
import unnamed.R;
import unnamed.ResultsAdapter;
import unnamed.SelectionAdapter;
import unnamed.TaggedSelection;

public class ProductDetailSecondaryActivity extends BaseActivity implements View.OnClickListener, ExperimentListener {

    /**
     * Parent used when inflating slot buttons, and the view handed to setupCustomActionBar; it is
     * looked up in both layouts.
     */
    ViewGroup optionsContainer;

    /**
     * Dialog pick state: -1 means no pick (empty slot, or closed with the done button), -2 means
     * the dialog opened on a slot that already holds a detail, and a value of 0 or more is the
     * list position just tapped.
     */
    int selectedIndex = -1;

    /**
     * Slot button whose dialog is open. Its tag is the 1-based slot number. It stays null until a
     * button is tapped, and setupDialog builds nothing while it is null.
     */
    Button selectedButton;

    Dialog optionDialog;

    SelectionAdapter optionAdapter;

    /**
     * Slot buttons in slot order. Its size is the slot count, compared with a button's tag to
     * choose the "last" background.
     */
    ArrayList<Button> optionButtons = new ArrayList<Button>();

    /**
     * Travels through the intent and the saved state. Its selected-details list is edited in place
     * and returned whole in startTracking.
     */
    private MenuProductOption productOption;

    private LinearLayout buttonsContainer;

    TypefaceSpan titleSpan;

    TypefaceSpan detailSpan;

    private Button acceptButton;

    private RecyclerView recyclerView;

    private ResultsAdapter detailAdapter;

    /**
     * Passed into each detail's list label and into the list adapter; in onAcceptClick its blank
     * slots get a placeholder name and count as filled.
     */
    boolean isPizzaPizza = false;

    /**
     * Turns on the per-ingredient cap check in the slot dialog and gives blank slots a placeholder
     * name on accept.
     */
    public boolean isPersonalPizza = false;

    private LinearLayoutManager layoutManager;

    boolean isEspecialidadPorMitad = false;

    private List<MenuProductOptionDetail> details;

    /**
     * List mode: one entry per unit picked, so a detail picked twice appears twice. On accept it
     * replaces productOption's list when useSelectedDetails is set.
     */
    private ArrayList<MenuProductOptionDetail> selectedDetails;

    /**
     * Set only in list mode, in onExperimentResult; this boxed value is null before then, so
     * updateCounterState must not run earlier.
     */
    private Boolean hasMinQuantity;

    /**
     * Picks still needed. It is recomputed from the adapter count when a minimum exists; otherwise
     * it moves by one per increment or decrement.
     */
    private int remainingCount;

    /**
     * True only when the option's minimum is exactly 0, which makes the list optional and keeps
     * the accept button visible.
     */
    private Boolean minIsZero;

    private TextView counterText;

    private View separatorView;

    private TextView rangeText;

    private LinearLayout headerLayout;

    /**
     * Mirrors the experiment result: true means list mode, and onAcceptClick then swaps
     * selectedDetails into the option.
     */
    boolean useSelectedDetails = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // The session is read from the intent even when restoring, because it is not written to
        // the saved state.
        session = (Session) intent.getSerializableExtra("extra_session");

        // When restoring, the saved timestamp is checked so a long gap closes the screen; a fresh
        // start only stamps the current time.
        if (savedInstanceState != null) {
            productOption = (MenuProductOption) savedInstanceState.getSerializable("extra_menu_product_option");
            isPizzaPizza = savedInstanceState.getBoolean("is_pizza_pizza");
            isPersonalPizza = savedInstanceState.getBoolean("is_personal_pizza");
            isEspecialidadPorMitad = savedInstanceState.getBoolean("is_especialidad_por_mitad");
            calendar = (Calendar) savedInstanceState.getSerializable("calendar_timeout");
            checkSessionTimeout(calendar);
        } else {
            productOption = (MenuProductOption) intent.getSerializableExtra("extra_menu_product_option");
            isPizzaPizza = intent.getBooleanExtra("is_pizza_pizza", false);
            isPersonalPizza = intent.getBooleanExtra("is_personal_pizza", false);
            isEspecialidadPorMitad = intent.getBooleanExtra("is_especialidad_por_mitad", false);
            calendar = Calendar.getInstance();
        }

        // This activity is the listener, and the content view is set only in onExperimentResult,
        // so no view field is ready when onCreate returns.
        ExperimentManager.getInstance().activateExperiment(getApplicationContext(), ExperimentManager.Experiment.PRODUCT_OPTIONS_SELECTOR, false, this);

    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        // a cancelled result may come back without data
        if (data != null) {
            // The returned session replaces the current one only when the result carries data.
            session = (Session) data.getSerializableExtra("extra_session");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Compares the gap since the stored time with ApiConfig.maxAttempts read as minutes. For
     * example, 5 gives 300000 ms: a gap of 301000 ms calls onBackPressed, while a shorter gap
     * restamps calendar, so the limit is measured from the last check.
     */
    public void checkSessionTimeout(Calendar calendar) {
        Calendar now = Calendar.getInstance();
        long maxMillis = TimeUnit.MILLISECONDS.convert(ApiConfig.maxAttempts, TimeUnit.MINUTES);
        if (now.getTime().getTime() - calendar.getTime().getTime() >= maxMillis) {
            onBackPressed();
        } else {
            this.calendar = Calendar.getInstance();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkSessionTimeout(calendar);
    }

    @Override
    protected void onPause() {

        super.onPause();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only replaces the stored intent; extras are read in onCreate, so a new intent does not
        // change the option shown.
        setIntent(intent);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        // A managed dialog is created once and reused, so its content is rebuilt here on each
        // later showDialog(74) to reflect the slot now in selectedButton.
        if (74 == id) {
            optionDialog = dialog;
            optionDialog.setCanceledOnTouchOutside(true);
            optionDialog.setCancelable(true);
            setupDialog(dialog);
        }

    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog retVal;

        if (74 == id) {
            // The title feature must be requested before setupDialog calls setContentView.
            optionDialog = new Dialog(this);
            optionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            optionDialog.setCanceledOnTouchOutside(true);
            optionDialog.setCancelable(true);
            setupDialog(optionDialog);
            retVal = optionDialog;
        } else {
            retVal = super.onCreateDialog(id);
        }

        return retVal;

    }

    /**
     * Builds the single-choice list for the slot in selectedButton, marks the detail the slot
     * already holds, and wires a tap to write the choice into that slot.
     */
    @SuppressLint("NewApi")
    private void setupDialog(Dialog dialog) {
        boolean setSelection;
        boolean scrollToPosition;
        int index;
        int scrollToIndex = -1;
        String detailName = "";
        if (selectedButton != null) {
            optionDialog = dialog;
            optionDialog.setContentView(R.layout.dialog_selection);
            ListView listView = (ListView) optionDialog.findViewById(R.id.lv_selection);
            if (Build.VERSION.SDK_INT > 8) {
                listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            }
            TextView title = (TextView) optionDialog.findViewById(R.id.tv_title);
            title.setTypeface(robotoMedium);

            MenuProductOption option = productOption;

            // An option with this exact name gets a numbered title, such as the label followed by
            // "2" for the second slot.
            if (option.getName().equals("Opción")) {
                title.setText(getString(R.string.option_label) + " " + selectedButton.getTag());
            } else {
                title.setText(option.getName());
            }

            ArrayList<MenuProductOptionDetail> details = option.getDetails();

            String names[] = new String[details.size()];

            ArrayList<TaggedSelection> taggedNames = new ArrayList<TaggedSelection>();

            // Tags are 1-based Integers, so tag 3 maps to slot index 2 in the selected-details
            // list.
            index = Integer.parseInt(String.valueOf(selectedButton.getTag())) - 1;

            // An empty name marks an unfilled slot; onExperimentResult fills each new slot with
            // such a blank entry.
            setSelection = option.getSelectedDetails().get(index).getName().equals("") ? false : true;

            if (setSelection) {
                detailName = option.getSelectedDetails().get(index).getName();
            }

            // Every branch builds the same label. Only the active flag and selectedIndex differ.
            // The match is by name, so if several details share that name, all are marked and the
            // last one sets scrollToIndex.
            for (int i = 0; i < names.length; i++) {

                if (!setSelection) {

                    names[i] = String.valueOf(details.get(i).getOptionNameProductDetailList(session.getCurrencySymbol(), isPizzaPizza, isEspecialidadPorMitad));

                    taggedNames.add(new TaggedSelection(false, names[i]));

                    selectedIndex = -1;

                } else {

                    if (String.valueOf(details.get(i).getName()).equals(detailName)) {

                        scrollToIndex = i;

                        names[i] = String.valueOf(details.get(i).getOptionNameProductDetailList(session.getCurrencySymbol(), isPizzaPizza, isEspecialidadPorMitad));

                        taggedNames.add(new TaggedSelection(true, names[i]));

                        selectedIndex = -2;
                    } else {

                        names[i] = String.valueOf(details.get(i).getOptionNameProductDetailList(session.getCurrencySymbol(), isPizzaPizza, isEspecialidadPorMitad));

                        taggedNames.add(new TaggedSelection(false, names[i]));

                    }

                }

            }

            scrollToPosition = scrollToIndex != -1;

            // The last argument is 1 only when the slot's current detail was found in the list.
            optionAdapter = new SelectionAdapter(this, taggedNames, true, robotoRegular, robotoMedium, option.getMaxQuantity(), scrollToPosition ? 1 : 0);

            listView.setAdapter(optionAdapter);

            // Scrolling happens only when a row matched; selectedIndex is -2 only in that case.
            if (selectedIndex == -2 && scrollToPosition) {
                scrollToSelected(listView, scrollToIndex);
            }

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                    // Single choice: every row is cleared before the tapped row is marked, so at
                    // most one row shows as active.
                    SelectionAdapter adapter = (SelectionAdapter) adapterView.getAdapter();

                    TaggedSelection selected = adapter.getItem(position);

                    for (int i = 0; i < adapter.getCount(); i++) {
                        adapter.getItem(i).setActive(false);
                    }
                    selected.setActive(true);

                    selectedIndex = position;
                    adapter.notifyDataSetChanged();

                    int index;

                    if (selectedIndex != -2) {

                        index = Integer.parseInt(String.valueOf(selectedButton.getTag())) - 1;

                        // The rows were built from getDetails in order, so the tapped position
                        // indexes that list directly.
                        MenuProductOptionDetail detail = productOption.getDetails().get(selectedIndex);
                        MenuProductOptionDetail replaced = productOption.getSelectedDetails().get(index);

                        // For a personal pizza each ingredient has its own cap: the slot takes it
                        // only while its count, without this slot, is below getMaxQuantity, and
                        // the empty option is always accepted without counting. The ingredient
                        // the slot held before is counted down.
                        if (isPersonalPizza) {

                            // Example: with a cap of 2 and a count of 2, re-picking the detail
                            // this slot already holds gives 2 - 1 = 1, which is below 2 and
                            // accepted; picking it for another slot gives 2, which is not below 2
                            // and is refused.
                            if (detail.getMaxQuantity() != null && detail.getPizzaPizzaIngredientCount() - (replaced == detail ? 1 : 0) < detail.getMaxQuantity() && !detail.getName().equals(getString(R.string.personal_pizza_empty_option))) {
                                // The old detail is counted down before the new one is counted up,
                                // so re-picking the same detail leaves its count unchanged.
                                replaced.decrementPizzaPizzaIngredientCounter();
                                detail.incrementPizzaPizzaIngredientCounter();
                                productOption.getSelectedDetails().set(index, detail);

                                applyLoginResult();

                            } else if (detail.getName().equals(getString(R.string.personal_pizza_empty_option))) {
                                replaced.decrementPizzaPizzaIngredientCounter();
                                productOption.getSelectedDetails().set(index, detail);
                                applyLoginResult();

                            } else if (!detail.getName().equals(getString(R.string.personal_pizza_empty_option))) {
                                // A refused pick leaves the slot unchanged and shows the message
                                // through dialog 60; the option dialog is still dismissed below.
                                dialogMessage = getString(R.string.ingredient_limit_reached);
                                showDialog(60);
                            }

                        } else {

                            productOption.getSelectedDetails().set(index, detail);
                            applyLoginResult();
                        }

                    }
                    // Any pick resets the button to its normal background, clearing an error
                    // background set by onAcceptClick. The padding is set again because setting a
                    // background resource can replace a view's padding with the drawable's.
                    if (Integer.parseInt(selectedButton.getTag().toString()) == 1) {
                        selectedButton.setBackgroundResource(R.drawable.bg_option_first);
                    } else if (Integer.parseInt(selectedButton.getTag().toString()) == optionButtons.size()) {
                        selectedButton.setBackgroundResource(R.drawable.bg_option_last);
                    } else {
                        selectedButton.setBackgroundResource(R.drawable.bg_option_middle);
                    }
                    int a = (int) ((10 * displayMetrics.density));
                    int b = (int) ((5 * displayMetrics.density)); // bottom
                    selectedButton.setPadding(a, a, a, b);
                    optionDialog.dismiss();
                }
            });

            Button doneButton = ((Button) optionDialog.findViewById(R.id.btn_done));
            doneButton.setTypeface(robotoRegular);
            doneButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Closes without changing the slot and resets the pick state.
                    selectedIndex = -1;
                    optionDialog.dismiss();

                }
            });
        }
    }

    /**
     * Centers the given row once the list has a real height, which is only known after layout. The
     * listener stays attached, so it re-centers on each later layout change too.
     */
    private void scrollToSelected(final ListView listView, final int scrollToIndex) {
        listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                try {
                    int listHeight = listView.getHeight();
                    // Example: a list 400 px tall at density 2 gives an item height of 80 and a
                    // top offset of 200 - 40 = 160.
                    int itemHeight = (int) ((40 * displayMetrics.density));
                    // center the selected row in the list
                    listView.setSelectionFromTop(scrollToIndex, (listHeight / 2) - (itemHeight / 2));
                } catch (Exception msg) {
                    msg.printStackTrace();
                }
            }
        });
    }

    /**
     * The background depends on position: index 0 is "first", the index equal to quantity - 1 is
     * "last", and the rest are "middle". With quantity 3, indexes 0, 1 and 2 get first, middle and
     * last; with quantity 1, the single button gets "first".
     */
    protected void addOptionButton(MenuProductOption option, int index) {

        Button optionButton = (Button) getLayoutInflater().inflate(R.layout.item_option_button, optionsContainer, false);
        if (index == 0) {
            optionButton.setBackgroundResource(R.drawable.bg_option_first);
        } else if (productOption.getQuantity() == index + 1) {
            optionButton.setBackgroundResource(R.drawable.bg_option_last);
        } else {
            optionButton.setBackgroundResource(R.drawable.bg_option_middle);
        }
        optionButton.setEllipsize(TextUtils.TruncateAt.END);
        optionButton.setMaxLines(2);
        optionButton.setTextColor(getResources().getColor(R.color.option_text));
        optionButton.setGravity(Gravity.LEFT);
        optionButton.setGravity(Gravity.CENTER_VERTICAL);
        // This 1-based tag is parsed by the dialog, applyLoginResult and onAcceptClick to find the
        // slot.
        optionButton.setTag(index + 1);
        int b = (int) ((5 * displayMetrics.density));
        int a = (int) ((10 * displayMetrics.density));
        int lp = (int) ((8 * displayMetrics.density)); // left right margin
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        optionButton.setPadding(a, a, a, b);
        // row params

        params.setMargins(lp, 0, lp, 0);
        optionButton.setLayoutParams(params);
        optionButton.setLineSpacing(b, 1);

        // Requires the selected-details list to hold an entry at this index. A null option leaves
        // the button without a label or click handler.
        if (option != null) {
            String optionName = getString(R.string.option_label) + " " + (index + 1);
            String detailValue = "";
            int color = R.style.option_value_empty;

            if (!productOption.getSelectedDetails().get(index).getName().equals("")) {
                detailValue = productOption.getSelectedDetails().get(index).getName();
                color = R.style.option_value_selected;
            } else {
                detailValue = getString(R.string.option_not_selected);
                color = R.style.option_value_empty;
            }
            SpannableString buttonLabel = SpannableBuilder.buildTwoLineEndSpannable(this, optionName, detailValue, titleSpan, detailSpan, color);
            optionButton.setText(buttonLabel, TextView.BufferType.SPANNABLE);
            optionButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The tapped button must be stored before showDialog, because setupDialog
                    // reads selectedButton to build its content.
                    selectedButton = (Button) view;
                    showDialog(74);
                }
            });
        }

        optionButtons.add(optionButton);
        View v2 = new View(this);
        v2.setBackgroundResource(R.color.divider);
        LinearLayout.LayoutParams lpView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) ((1) * displayMetrics.density));
        lpView.setMargins((int) (8 * displayMetrics.density), 0, (int) (8 * displayMetrics.density), 0);
        v2.setLayoutParams(lpView);
        buttonsContainer.addView(optionButton);

        // A divider follows every button except the last. With quantity 1, the single button still
        // gets one, because the index 0 check comes first.
        if (index == 0) {
            buttonsContainer.addView(v2);
        } else if (productOption.getQuantity() != index + 1) {
            buttonsContainer.addView(v2);
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean retVal = false;

        switch (item.getItemId()) {

            case android.R.id.home: {

                // Going up clears the selections and leaves without setting a result here.
                productOption.setSelectedDetails(null);
                onBackPressed();

                retVal = true;
                break;
            }

            default: {
                retVal = super.onOptionsItemSelected(item);
                break;
            }
        }

        return retVal;
    }

    /**
     * Relabels the slot button from the detail now stored at its slot, always in the selected
     * style.
     */
    public void applyLoginResult() {

        int index = Integer.parseInt(String.valueOf(selectedButton.getTag())) - 1;
        String detailName = productOption.getSelectedDetails().get(index).getName();
        String _tmpName = getString(R.string.option_label) + " " + (index + 1);
        SpannableString buttonLabel = SpannableBuilder.buildTwoLineEndSpannable(this, _tmpName, detailName, titleSpan, detailSpan, R.style.option_value_selected);
        selectedButton.setText(buttonLabel, TextView.BufferType.SPANNABLE);

    }

    /**
     * Counts filled slots into verification and remembers the lowest blank slot. The option is
     * returned when the count passes; otherwise that slot is flagged and its dialog reopened.
     */
    public void onAcceptClick(View v) {
        boolean isSelected;
        int verification = 0;
        if (useSelectedDetails) {
            productOption.setSelectedDetails(selectedDetails);

        }
        // The loop runs backwards, so selectedButton ends on the lowest blank slot. Personal-pizza
        // blanks get a placeholder name but are not counted; pizza-pizza blanks are named and
        // counted. For example, with quantity 3 and slots [A, "", B] on a plain option,
        // verification is 2 and slot 2 is flagged.
        for (int i = productOption.getSelectedDetails().size() - 1; i >= 0; i--) {
            isSelected = !productOption.getSelectedDetails().get(i).getName().equals("");
            if (!isSelected) {
                if (isPersonalPizza) {
                    int a = R.string.personal_pizza_empty_option;
                    productOption.getSelectedDetails().get(i).setName(getString(a));
                } else if (isPizzaPizza) {
                    productOption.getSelectedDetails().get(i).setName(getString(R.string.pizza_pizza_empty_option));
                    verification++;
                }
                selectedButton = optionButtons.get(i);
            } else {
                verification++;
            }
        }

        // With no minimum, every slot must count: 2 of 3 fails. With a minimum, meeting it is
        // enough: 2 against a minimum of 2 passes.
        if (productOption.getMinQuantity() == null && productOption.getMinQuantity() == null) {

            if (verification != productOption.getQuantity()) {
                isSelected = false;
            } else {
                isSelected = true;
            }

        } else {
            if (productOption.getMinQuantity() != null) {
                if (verification < productOption.getMinQuantity()) {
                    isSelected = false;
                } else {
                    isSelected = true;
                }
            } else {
                isSelected = true;
            }
        }
        if (isSelected) {

            startTracking();

        } else {
            // The error background matches the button's position, and the padding is set again
            // after the background change.
            if (Integer.parseInt(selectedButton.getTag().toString()) == 1) {
                selectedButton.setBackgroundResource(R.drawable.bg_option_first_error);
            } else if (Integer.parseInt(selectedButton.getTag().toString()) == optionButtons.size()) {
                selectedButton.setBackgroundResource(R.drawable.bg_option_last_error);
            } else {
                selectedButton.setBackgroundResource(R.drawable.bg_option_middle_error);
            }
            int a = (int) ((10 * displayMetrics.density));
            int b = (int) ((5 * displayMetrics.density)); // bottom
            selectedButton.setPadding(a, a, a, b);
            showDialog(74);
        }

    }

    /**
     * Hands the edited option back to the caller and closes the screen.
     */
    public void startTracking() {
        Intent i = new Intent();
        i.putExtra("extra_menu_product_option", productOption);
        setResult(RESULT_OK, i);
        finish();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        outState.putBoolean("is_pizza_pizza", isPizzaPizza);
        outState.putBoolean("is_personal_pizza", isPersonalPizza);
        outState.putBoolean("is_especialidad_por_mitad", isEspecialidadPorMitad);
        outState.putSerializable("extra_menu_product_option", productOption);

        // The save time becomes the timeout base, so a restore measures the gap from the moment
        // the state was saved.
        Calendar now = Calendar.getInstance();
        outState.putSerializable("calendar_timeout", now);
        calendar = now;

        super.onSaveInstanceState(outState);
    }

    /**
     * Shows the accept button and the complete colors. With a minimum of 0, the counter text set
     * by the caller is kept.
     */
    private void showReadyState() {
        acceptButton.setVisibility(View.VISIBLE);
        separatorView.setBackgroundColor(getResources().getColor(R.color.counter_complete));
        if (!minIsZero) {
            counterText.setText(getString(R.string.selection_complete));
        }
        counterText.setTextColor(getResources().getColor(R.color.counter_complete));
    }

    /**
     * Runs after each increment and decrement in list mode, because it reads the header views, the
     * adapter and hasMinQuantity set up there.
     */
    private void updateCounterState() {
        if (!minIsZero) {
            acceptButton.setVisibility(View.GONE);
        }

        if (!minIsZero && hasMinQuantity) {
            // With a minimum, the remaining count comes from the adapter count; for example, a
            // minimum of 3 with 4 selected gives -1, which is clamped to 0.
            remainingCount = productOption.getMinQuantity() - detailAdapter.getSelectedCount(); // update remaining count
            if (remainingCount < 0) {
                remainingCount = 0;
            }
        }

        counterText.setTextColor(getResources().getColor(R.color.counter_pending));
        separatorView.setBackgroundColor(getResources().getColor(R.color.counter_pending));
        // Without a minimum, remainingCount is the value kept by the ±1 steps in the listener,
        // with singular wording for 1.
        if (!hasMinQuantity) {
            if (remainingCount != 1) {
                counterText.setText(getResources().getString(R.string.remaining_count, remainingCount));
            } else {
                counterText.setText(getString(R.string.remaining_one));
            }
        } else if (remainingCount > 0) {
            if (remainingCount == 1) {
                counterText.setText(getResources().getString(R.string.remaining_one));
            } else {
                counterText.setText(getResources().getString(R.string.remaining_count, remainingCount));
            }
        } else {
            // A minimum of 0 with nothing picked shows the optional label and the maximum range.
            if (detailAdapter.getSelectedCount() == 0 && minIsZero) {
                counterText.setText("(" + getString(R.string.optional_label) + ")");
                rangeText.setText(getResources().getString(R.string.max_quantity_range, productOption.getMaxQuantity()));
                counterText.setTextColor(getResources().getColor(R.color.counter_optional));
                separatorView.setBackgroundColor(getResources().getColor(R.color.counter_optional));
            }
            // The && binds tighter than the ||, so this reads as (at least one pick and no earlier
            // list) or (any non-negative count and an earlier list).
            if (detailAdapter.getSelectedCount() >= 1 && productOption.getSelectedDetails() == null
                    || detailAdapter.getSelectedCount() >= 0 && productOption.getSelectedDetails() != null) {
                showReadyState();
                if (productOption.getMaxQuantity() != null && productOption.getMaxQuantity() >= detailAdapter.getSelectedCount()) {
                    counterText.setText(getResources().getString(R.string.selected_count, detailAdapter.getSelectedCount()));
                }
            }
        }
        // With no picks, the counter is hidden unless the option is optional.
        if (detailAdapter.getSelectedCount() == 0) {
            if (!minIsZero) {
                counterText.setVisibility(View.GONE);
            } else {
                counterText.setText("(" + getString(R.string.optional_label) + ")");
                counterText.setTextColor(getResources().getColor(R.color.counter_optional));
                separatorView.setBackgroundColor(getResources().getColor(R.color.counter_optional));
            }
        }
    }

    /**
     * Rebuilds per-detail counts from an earlier selection: each selected entry adds 1 to every
     * detail with an equal id. Selected [A, A, B] gives A +2 and B +1. Each selected entry needs a
     * non-null id, because equals is called on it.
     */
    public void incrementSelectedQuantities() { //increment the quantities respect to the quantities that had been selected before this activity started
        for (int j = 0; productOption.getSelectedDetails().size() - 1 >= j; j++) { //loop through all the selected details
            for (int i = 0; productOption.getDetails().size() - 1 >= i; i++) { //loop through all the details
                if (productOption.getSelectedDetails().get(j).getId().equals(productOption.getDetails().get(i).getId())) { // get a match of details and selected details
                    productOption.getDetails().get(i).setQuantitySelected(productOption.getDetails().get(i).getQuantitySelected() + 1);
                }

            }
        }
    }

    /**
     * True when every selected entry has quantitySelected 0, which includes an empty list. It
     * gates incrementSelectedQuantities so counts already present are not added twice.
     */
    public boolean isSelectionEmpty() {
        boolean itsEmpty = false;

        for (int i = 0; productOption.getSelectedDetails().size() - 1 >= i; i++) {
            if (productOption.getSelectedDetails().get(i).getQuantitySelected() != 0) {
                return itsEmpty;
            }
        }

        itsEmpty = true;
        return itsEmpty;
    }

    /**
     * Builds the whole screen for the experiment result. Slot mode uses buttons and dialogs, while
     * list mode uses the recycler list and counter header.
     */
    @Override
    public void onExperimentResult(ExperimentResult result) {

        useSelectedDetails = result.isEnabled();

        if (!result.isEnabled()) {
            // The slot layout does not look up any header view, so counterText, separatorView,
            // rangeText and detailAdapter stay null in this mode.
            setContentView(R.layout.activity_product_detail_secondary);
        } else {
            setContentView(R.layout.activity_product_detail_secondary_list);
            headerLayout = (LinearLayout) findViewById(R.id.header_layout);
            counterText = (TextView) findViewById(R.id.tv_counter);
            counterText.setTypeface(robotoRegular);
            rangeText = (TextView) findViewById(R.id.tv_range);
            rangeText.setTypeface(robotoMedium);
            separatorView = findViewById(R.id.separator);
            recyclerView = (RecyclerView) findViewById(R.id.rv_details);

        }
        // These lookups are shared, so both layouts must provide an options container and an
        // accept button.
        optionsContainer = (ViewGroup) findViewById(R.id.options_container);
        titleSpan = new CustomTypefaceSpan("", robotoRegular);
        detailSpan = new CustomTypefaceSpan("", robotoLight);
        acceptButton = (Button) findViewById(R.id.btn_accept);
        acceptButton.setTypeface(robotoMedium);

        if (!result.isEnabled()) {
            buttonsContainer = (LinearLayout) findViewById(R.id.buttons_container);

            // Each slot gets a blank entry, so get(index) works everywhere, and an empty name
            // marks the slot as unfilled.
            if (productOption.getSelectedDetails() == null) {
                ArrayList<MenuProductOptionDetail> produtoptionSelectedtDetails = new ArrayList<MenuProductOptionDetail>(productOption.getQuantity());

                for (int i = 0; i < productOption.getQuantity(); i++) {
                    produtoptionSelectedtDetails.add(new MenuProductOptionDetail("", 0.00, false));
                }

                productOption.setSelectedDetails(produtoptionSelectedtDetails);
            }

            for (int i = 0; i < productOption.getQuantity(); i++) {
                addOptionButton(productOption, i);
            }

        } else {

            recyclerView.setHasFixedSize(true);
            layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);
            details = productOption.getDetails();

            // Equal bounds become a fixed quantity with no minimum or maximum. For example, min 2
            // and max 2 become quantity 2, and the code below then treats the option as having no
            // minimum.
            if (productOption.getMaxQuantity() != null && productOption.getMinQuantity() != null) {
                if (productOption.getMaxQuantity().equals(productOption.getMinQuantity())) {
                    productOption.setQuantity(productOption.getMaxQuantity());
                    productOption.setMaxQuantity(null);
                    productOption.setMinQuantity(null);
                }
            }

            int minAmount = 0;
            int selectedCount = 0;


            if (productOption.getSelectedDetails() != null) {

                if (isSelectionEmpty()) {
                    incrementSelectedQuantities(); //increment quantities that were set before this activity started
                }
            }

            // minAmount is the fixed quantity when there is no minimum, and the minimum otherwise.
            if (productOption.getMinQuantity() == null) {
                hasMinQuantity = false;
                minIsZero = false;
                minAmount = productOption.getQuantity();
            } else {

                if (productOption.getMinQuantity() == 0) {
                    minIsZero = true;
                } else {
                    minIsZero = false;
                }

                hasMinQuantity = true;
                minAmount = productOption.getMinQuantity();
            }

            // An earlier selection sets both the starting picks and the adapter's starting count.
            if (productOption.getSelectedDetails() != null) {
                selectedDetails = productOption.getSelectedDetails();
                selectedCount = productOption.getSelectedDetails().size();

                // With an earlier selection this is 0 or the shortfall: 1 entry against a minimum
                // of 3 gives 2.
                if (productOption.getSelectedDetails().size() >= minAmount) {
                    remainingCount = 0;
                } else {
                    remainingCount = minAmount - productOption.getSelectedDetails().size();
                }
            } else {
                // With no earlier selection, the whole minimum, or the whole quantity, is still
                // needed.
                if (hasMinQuantity) {
                    remainingCount = productOption.getMinQuantity();
                } else {
                    remainingCount = productOption.getQuantity();
                }

                selectedDetails = new ArrayList<MenuProductOptionDetail>();
            }

            String text;
            // The header shows a min-max range when a minimum exists, with complete colors when a
            // nonzero maximum is set. A minimum of 0 overrides this with the optional label or the
            // count, the maximum range and the optional colors.
            if (hasMinQuantity) {
                rangeText.setText(getResources().getString(R.string.min_max_quantity_range, productOption.getMinQuantity(), productOption.getMaxQuantity()));
                if (productOption.getMaxQuantity() != null && productOption.getMaxQuantity() != 0) {
                    text = getResources().getString(R.string.selected_count, selectedDetails.size());
                    counterText.setTextColor(getResources().getColor(R.color.counter_complete));
                    separatorView.setBackgroundColor(getResources().getColor(R.color.counter_complete));
                } else {
                    text = getResources().getString(R.string.remaining_count, productOption.getMinQuantity()); //remaining
                    counterText.setTextColor(getResources().getColor(R.color.counter_optional));
                    separatorView.setBackgroundColor(getResources().getColor(R.color.counter_optional));
                }
                if (minIsZero) {
                    if (selectedDetails.size() == 0) {
                        text = "(" + getString(R.string.optional_label) + ")";
                        counterText.setTextColor(getResources().getColor(R.color.counter_optional));
                        separatorView.setBackgroundColor(getResources().getColor(R.color.counter_optional));
                    } else {
                        text = getResources().getString(R.string.selected_count, selectedDetails.size());
                        counterText.setTextColor(getResources().getColor(R.color.counter_complete));
                        separatorView.setBackgroundColor(getResources().getColor(R.color.counter_complete));
                    }
                    acceptButton.setVisibility(View.VISIBLE);
                    rangeText.setText(getResources().getString(R.string.max_quantity_range, productOption.getMaxQuantity()));
                    counterText.setTextColor(getResources().getColor(R.color.counter_optional));
                    separatorView.setBackgroundColor(getResources().getColor(R.color.counter_optional));
                }
            } else {
                text = getResources().getString(R.string.remaining_count, productOption.getQuantity());
                rangeText.setText(getResources().getString(R.string.quantity_range, productOption.getQuantity()));
            }
            counterText.setText(text);
            // With a maximum, the quantity is replaced by it before the adapter is built, so the
            // adapter receives the maximum as its quantity.
            if (productOption.getMaxQuantity() != null) {
                productOption.setQuantity(productOption.getMaxQuantity());
            }
            detailAdapter = new ResultsAdapter(this, details, productOption.getQuantity(), selectedCount, robotoRegular, robotoRegular, isPizzaPizza);
            recyclerView.setAdapter(detailAdapter);

            // The list starts in the ready state for a fixed quantity already met, or for an
            // optional list with more than one pick or with an earlier selection.
            if ((minAmount - selectedCount == 0 && !minIsZero && productOption.getMinQuantity() == null && productOption.getMaxQuantity() == null)
                    || (minIsZero && selectedCount > 1)
                    || ((minIsZero && productOption.getSelectedDetails() != null))) {

                detailAdapter.notifyDataSetChanged();
                showReadyState();
            }

            if (selectedCount == 0) {
                if (!minIsZero) {
                    counterText.setVisibility(View.GONE);
                }
            }

            detailAdapter.setListener(new ResultsAdapter.QuantityListener() {

                @Override
                public void onDecrement(final ImageButton plusButton, final ImageButton minusButton, final int position) {

                    // List.remove(Object) drops the first entry equal to this detail, so one unit
                    // is removed from selectedDetails.
                    int quantitySelected = details.get(position).getQuantitySelected();

                    selectedDetails.remove(details.get(position));

                    // In both branches, the remaining count rises by one only when the minimum is
                    // not 0.
                    if (productOption.getSelectedDetails() == null && !minIsZero) {
                        remainingCount = remainingCount + 1;
                    } else {
                        if (!minIsZero) {
                            remainingCount = remainingCount + 1;
                        }
                    }

                    details.get(position).setQuantitySelected(--quantitySelected);
                    detailAdapter.notifyDataSetChanged();
                    updateCounterState();
                    // Once the minimum is still met after a decrement, the counter shows the count
                    // in the complete colors, overriding the text set in updateCounterState.
                    if (productOption.getMinQuantity() != null && !minIsZero && detailAdapter.getSelectedCount() >= productOption.getMinQuantity()) {
                        counterText.setText(getResources().getString(R.string.selected_count, detailAdapter.getSelectedCount()));
                        counterText.setTextColor(getResources().getColor(R.color.counter_complete));
                        separatorView.setBackgroundColor(getResources().getColor(R.color.counter_complete));
                    }
                }

                @Override
                public void onIncrement(final ImageButton plusButton, final ImageButton minusButton, final int position) {

                    int quantitySelected = details.get(position).getQuantitySelected();

                    // The count is raised before updateCounterState, which reads the adapter's
                    // selected count.
                    details.get(position).setQuantitySelected(++quantitySelected);
                    detailAdapter.notifyDataSetChanged();

                    if (productOption.getSelectedDetails() == null && !minIsZero) {
                        remainingCount = remainingCount - 1;
                    } else {
                        if (!minIsZero) {
                            remainingCount = remainingCount - 1;
                        }
                    }

                    selectedDetails.add(details.get(position));

                    updateCounterState();
                    // The ready state applies when the picks reach the quantity (the maximum, when
                    // one was set) or meet the minimum.
                    if (detailAdapter.getSelectedCount() == productOption.getQuantity() || (productOption.getMinQuantity() != null && detailAdapter.getSelectedCount() >= productOption.getMinQuantity())) {
                        showReadyState();

                        if (productOption.getMaxQuantity() != null && productOption.getMaxQuantity() >= detailAdapter.getSelectedCount()) {
                            counterText.setText(getResources().getString(R.string.selected_count, detailAdapter.getSelectedCount()));
                        }
                    }
                    // The counter is hidden while there are no picks, so the first pick shows it
                    // again.
                    if (counterText.getVisibility() == View.GONE) {
                        counterText.setVisibility(View.VISIBLE);
                    }
                }
            });

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                    // Position 0 means the first row is fully visible. Any other value, including
                    // -1 when no row is fully visible, switches to the scrolled header style.
                    int fVC = layoutManager.findFirstCompletelyVisibleItemPosition();

                    if (fVC != 0) {
                        headerLayout.setBackgroundColor(getResources().getColor(R.color.header_scrolled));
                        separatorView.setVisibility(View.VISIBLE);
                        headerLayout.setAlpha(0.95f);
                    } else {
                        headerLayout.setBackgroundColor(getResources().getColor(R.color.header_default));
                        separatorView.setVisibility(View.GONE);
                        headerLayout.setAlpha(1);
                    }

                }
            });

        }
        // Runs for both layouts, titling the bar with the option name.
        setupCustomActionBar(productOption.getName(), false, optionsContainer, false);
    }

}
