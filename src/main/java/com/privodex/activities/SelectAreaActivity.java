/*
 * Shows the selected city's areas as an alphabetical list with letter headers and a tappable
 * letter sidebar, and returns the chosen area to the caller. onCreate takes the session and city
 * from the saved state or the launching intent, then uses the session's cached areas or fetches
 * them through areasCallback. buildSections turns the areas into header and area rows and
 * per-section ranges, styles each row, sets the adapter, and calls applyLoginResult to fill the
 * sidebar. Sidebar touches and scroll gestures go through startTracking, which jumps the list to a
 * section. A tap on an area stores it in the session and preferences and finishes with RESULT_OK.
 */
package com.privodex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.privodex.model.Area;
import com.privodex.model.City;
import com.privodex.model.Session;
import com.privodex.services.citymanager.GetAreasByCityIDResult;
import com.privodex.services.citymanager.GetAreasByCityIDTask;
import com.privodex.services.core.JSONClient;
import com.privodex.services.core.ServiceTaskCallback;
import com.privodex.utils.AppPreferences;
import com.privodex.utils.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import unnamed.R;
import unnamed.AreaAdapter;
import unnamed.ListItem;
import unnamed.NamedSection;

public class SelectAreaActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Last touch position on the sidebar. It is static, so every instance of the class shares it.
     * The sidebar listener sets it, ScrollGestureListener shifts it, and startTracking reads
     * touchY.
     */
    private static float touchX;
    private static float touchY;
    /**
     * Areas from the session, in the order they are listed; that order decides how the sections
     * are grouped.
     */
    private ArrayList<Area> areas;
    /**
     * One row per header or area: each NamedSection header is followed by its Areas. The same list
     * is given to the adapter, so a list position indexes both.
     */
    private ArrayList<ListItem> listItems = new ArrayList<ListItem>();
    private City city;
    AreaAdapter areaAdapter;
    /**
     * Set on the first tap and cleared in onResume or on a header tap, so one selection is handled
     * at a time.
     */
    boolean clickLocked = false;
    ViewGroup container;
    private ListView areaListView;
    private GestureDetector gestureDetector;
    private int sideBarHeight;

    /**
     * Number of entries in sectionRanges. startTracking divides the sidebar height by it, and it
     * is at least 1 whenever the sidebar touch listener is attached.
     */
    private int sectionCount;
    /**
     * Each entry is {upper-cased title, header row index, last area row index}, in list order;
     * startTracking picks one by touch position.
     */
    private List<Object[]> sectionRanges = new ArrayList();
    /**
     * Maps the section title, upper-cased with Locale.UK, to the list position that startTracking
     * scrolls to.
     */
    private HashMap<String, Integer> sectionPositions = new HashMap<String, Integer>();

    /**
     * Kept so onDestroy can dismiss its dialog and cancel it.
     */
    private GetAreasByCityIDTask areasTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_area);

        container = (ViewGroup) findViewById(R.id.select_area_container);

        Intent intent = getIntent();

        // Saved state wins over the intent, so a recreated activity keeps the session it had
        // rather than the one it was launched with.
        if (savedInstanceState != null) {
            session = (Session) savedInstanceState.getSerializable("extra_session");
            city = (City) savedInstanceState.getSerializable("extra_city");
        } else {
            session = (Session) intent.getSerializableExtra("extra_session");
            city = (City) intent.getSerializableExtra("extra_city");
        }

        gestureDetector = new GestureDetector(this, new ScrollGestureListener());
        areaListView = (ListView) findViewById(R.id.area_list);

        areaListView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // An empty or missing cache in the session starts a fetch; otherwise the list is built
        // straight away with no request.
        areas = session.getAreasWithRestos();

        if (areas == null || areas.size() == 0) {
            loadAreas();
        } else {
            buildSections();
            showNoAreaMessage();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Replaces the session with the one the child activity returned, if it returned one; data
        // is dereferenced with no null check.
        if (data.getSerializableExtra("extra_session") != null)
            session = (Session) data.getSerializableExtra("extra_session");
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Receives the area fetch started by loadAreas.
     */
    private ServiceTaskCallback<GetAreasByCityIDResult> areasCallback = new ServiceTaskCallback<GetAreasByCityIDResult>() {
        @Override
        public void onSuccess(GetAreasByCityIDResult result) {
            onAreasResult(result);
        }

        public void onAreasResult(GetAreasByCityIDResult result) {
            // A result with responseCode 0 only logs an event. Any other result sets the title,
            // stores result.getAreas() in the session, and rebuilds the list from the session.
            if (result != null && result.responseCode == 0) {
                logEvent("GetAreas", "");

            } else {
                showNoAreaMessage();
                session.setAreasWithRestos(result.getAreas());
                areas = session.getAreasWithRestos();
                buildSections();
            }
        }

        @Override
        public void onFail() {
            try {
                showDialog(59);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onRefreshToken() {
            // The token refresh path goes through BaseActivity's initApplication.
            initApplication();
        }
    };

    /**
     * Sets the action bar title, choosing the string by the city's country code: "ve", "mx", or
     * any other code.
     */
    private void showNoAreaMessage(){
        //The title depends on the country of the selected city
        if (city.getCountry().getCode().equals("ve")) {
            setupCustomActionBar(getString(R.string.select_area_title_ve), false, container, false);
        } else if (city.getCountry().getCode().equals("mx")) {
            setupCustomActionBar(getString(R.string.select_area_title_mx), false, container, false);
        } else {
            setupCustomActionBar(getString(R.string.select_area_title), false, container, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Releases the tap lock when the activity comes back to the front.
        clickLocked = false;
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
        setIntent(intent);
    }

    /**
     * Rebuilds listItems and sectionRanges from areas, then recreates the adapter and the sidebar.
     * An empty areas list gives no rows and no ranges, and the sidebar stays empty.
     */
    private void buildSections(){
        sectionRanges.clear();
        String item2, sectionTitle = null;
        int sectionStartIndex = 0, sectionEndIndex = 0;
        // Matches exactly one digit, so it is tested only against the first character of a name.
        Pattern pattern = Pattern.compile("[0-9]");

        listItems.clear();
        // Only consecutive areas with the same first character share a header. A letter that
        // appears again later starts a second header with the same title.
        for (Area item : areas) {
            item2 = item.getName().substring(0, 1);
            //Grouping all names starting with a digit under a "#" section
            if(pattern.matcher(item2).matches()){
                item2 = "#";
            }

            // if this is the first item of a new section, close the previous section's range
            if (sectionTitle != null && !item2.equals(sectionTitle)) {
                // Trace for "Alto", "Avila", "Bello": A's header is row 0, its areas are rows 1–2,
                // so A's range is (0, 2); B's range starts at row 3, where B's header goes.
                sectionEndIndex = listItems.size() - 1;
                sectionRanges.add(new Object[] { sectionTitle.toUpperCase(Locale.UK), sectionStartIndex, sectionEndIndex });
                sectionStartIndex = sectionEndIndex + 1;
            }
            // and add a header for it
            if (!item2.equals(sectionTitle)) {
                listItems.add(new NamedSection(item2, "middle"));
                // The stored position is the header row, so a sidebar jump shows the header at the
                // top of the list.
                sectionPositions.put(item2.toUpperCase(Locale.UK), sectionStartIndex);
            }
            listItems.add(item);
            sectionTitle = item2;
        }

        // Closes the last open section; it is null only when there were no areas.
        if(sectionTitle != null) {
            // The final section is upper-cased with Locale.UK, like the others.
            sectionRanges.add(new Object[] {sectionTitle.toUpperCase(Locale.UK), sectionStartIndex, listItems.size() - 1 });
        }

        // Area rows of the section being scanned, paired with their row index in listItems.
        ArrayList<Pair<Area, Integer>> onePointList = new ArrayList<Pair<Area, Integer>>();
        //Add appropiate styling to cell separations
        //If only 1 item is in that letter, select alone
        int countInside = 0;
        // For each header, collects the Areas that follow it until the next header or the end of
        // the list, then sets their backgrounds.
        for (int pivot = 0; pivot < listItems.size(); pivot++) {
            if (listItems.get(pivot) instanceof NamedSection) {
                countInside = pivot + 1;
                // The scan goes up to and including listItems.size(), so the last section is
                // finished at the end of the list; the size check runs before get, so no row past
                // the end is read.
                while (countInside <= listItems.size()) {
                    //If we reach the end, we also need to check to styling
                    if (countInside == listItems.size()
                            || listItems.get(countInside) instanceof NamedSection) {
                        // One area gets "alone", two get "top" and "bottom", and three or more get
                        // "top", then "middle" for each inner row, then "bottom". For example,
                        // four areas give top, middle, middle, bottom.
                        if (onePointList.size() == 1) {
                            onePointList.get(0).getFirst().setBackground("alone");
                        } else if (onePointList.size() == 2) {
                            onePointList.get(0).getFirst().setBackground("top");
                            onePointList.get(1).getFirst().setBackground("bottom");
                        } else {
                            for (int i = 0; i < onePointList.size(); i++) {
                                if (i == 0) {
                                    onePointList.get(i).getFirst().setBackground("top");
                                } else if (i == onePointList.size() - 1) {
                                    onePointList.get(i).getFirst().setBackground("bottom");
                                } else {
                                    onePointList.get(i).getFirst().setBackground("middle");
                                }
                            }
                        }

                        //Assign the styling back to the listItems
                        for (int i = 0; i < onePointList.size(); i++){
                            ((Area) listItems.get(onePointList.get(i).getSecond())).setBackground(onePointList.get(i).getFirst().getBackground());
                        }
                        onePointList.clear();
                        break;
                    } else {
                        onePointList.add(new Pair((Area) listItems.get(countInside), countInside));
                    }
                    countInside++;
                }
            }
        }
        //Setting up that list
        areaAdapter = new AreaAdapter(this, listItems,robotoLight, robotoRegular);
        areaListView.setAdapter(areaAdapter);
        areaListView.setDivider(null);
        areaAdapter.notifyDataSetChanged();
        areaListView.setOnItemClickListener(this);

        applyLoginResult();
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        // Touches the activity receives go to the gesture detector so scroll gestures reach
        // ScrollGestureListener.
        return this.gestureDetector.onTouchEvent(me);
    }

    /**
     * Clears the sidebar and fills it with section letters, thinning them when fewer fit, then
     * attaches the touch listener that starts jumps. Only sections from sectionRanges are shown.
     */
    public void applyLoginResult() {
        LinearLayout sidebar = (LinearLayout) findViewById(R.id.section_sidebar);
        sidebar.removeAllViews();

        // create sidebar
        int itemsPerPage = 1;
        sectionCount = sectionRanges.size();

        if (sectionCount >= 1) {
            int sectionHeight = 10;
            // Each letter needs about 10 px: a 150 px sidebar gives 15 slots. A sidebar shorter
            // than 10 px gives 0 slots.
            int pages = (int) Math.floor(sidebar.getHeight() / sectionHeight);
            itemsPerPage = sectionCount;

            while (itemsPerPage > pages) {
                // halve the shown letters until they fit the sidebar
                itemsPerPage /= 2;
            }

            // For 26 sections and 15 slots, itemsPerPage halves once to 13, so step = 26 / 13 = 2.
            // Integer division happens before the value is widened to double. If itemsPerPage
            // halves down to 0, step stays 1 and every letter is shown.
            double step = 1;
            if (itemsPerPage > 0)
                step = sectionCount / itemsPerPage;

            // With step 2 and 26 sections, i runs 1, 3, …, 25, which shows the letters of sections
            // 0, 2, …, 24.
            for (double i = 1; i <= sectionCount; i += step) {
                String title = sectionRanges.get((int) i - 1)[0].toString();
                TextView item = new TextView(this);
                item.setTypeface(robotoRegular);
                item.setText(title);
                item.setGravity(Gravity.CENTER);
                // Auto-sets the textsize according to the density of the android device
                int maxSize = (int) (getResources().getDimension(R.dimen.section_sidebar_text_size) / getResources().getDisplayMetrics().density);
                item.setTextSize(maxSize);
                item.setTextColor(getResources().getColor(R.color.section_sidebar_text));
                item.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                sidebar.addView(item);
            }

            sideBarHeight = sidebar.getHeight();
            sidebar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent ev) {
                    // Records where the finger is and jumps to that section. Returning false
                    // leaves the touch unconsumed.
                    touchX = ev.getX();
                    touchY = ev.getY();
                    startTracking();
                    return false;
                }
            });
        }
    }

    /**
     * Maps touchY to a section by splitting the sidebar height evenly over all sections, not just
     * the letters shown, then scrolls to that section's header row. A touch past the last section
     * does nothing.
     */
    public void startTracking() {
        LinearLayout sidebar = (LinearLayout) findViewById(R.id.section_sidebar);
        sideBarHeight = sidebar.getHeight();
        double sectionHeight = (double) sideBarHeight / (double) sectionCount;
        // For a 260 px sidebar and 26 sections, each section is 10 px, so touchY 55 picks index 5.
        int sectionClicked = (int) (touchY / sectionHeight);
        if (sectionClicked < sectionRanges.size()) {
            Object[] overlayObj = sectionRanges.get(sectionClicked);
            // Titles in sectionRanges and keys in sectionPositions are both upper-cased with
            // Locale.UK, so the lookup finds the header row stored by buildSections.
            int position = sectionPositions.get(overlayObj[0]);
            areaListView.setSelection(position);
        }
    }

    /**
     * Turns a drag into repeated jumps by moving the stored touch point along with the scroll.
     */
    class ScrollGestureListener extends
            GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            // GestureDetector gives distances as old position minus new position, so subtracting
            // them moves the stored point to the finger's new place. Points with a negative
            // coordinate are ignored.
            touchX = touchX - distanceX;
            touchY = touchY - distanceY;
            if (touchX >= 0 && touchY >= 0) {
                startTracking();
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    /**
     * Fetches the city's areas; the reply comes back through areasCallback, which rebuilds the
     * list.
     */
    private void loadAreas() {
        areasTask = new GetAreasByCityIDTask(this, JSONClient.DialogType.NORMAL);
        areasTask.setCallback(areasCallback);
        areasTask.execute(city.getId(), true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
        // Blocks repeat taps while the result is being set; onResume releases the lock. A tap on a
        // header releases the lock and returns early.
        if (!clickLocked) {
            clickLocked = true;
            ListItem  temp;
            //Si no es un área (letra de sección)
            if (!(listItems.get(position) instanceof Area)) {
                //ignoramos el toque
                clickLocked = false;
                return;
            } else {
                // The adapter was built from listItems, so this row is the same one the adapter
                // shows at this position.
                temp = listItems.get(position);
            }

            //Cast a Area
            Area select = (Area) temp;
            // Selection is cleared on every Area before the tapped one is marked, so only one row
            // shows as selected.
            ListItem item;
            //CLeaning the past selection
            for (int i = 0; i < areaAdapter.getCount(); i++) {
                // The adapter holds Areas and headers; only Areas have their selection cleared.
                if (areaAdapter.getItem(i) instanceof Area) {
                    ((Area) areaAdapter.getItem(i)).setSelected(false);
                }
            }
            //Selecting the correct area
            item = areaAdapter.getItem(position);
            if (item instanceof Area) {
                ((Area) item).setSelected(true);
                areaAdapter.notifyDataSetChanged();
                // Clears the home address and resets the stored coordinates to "0","0", and sets
                // the flag to search restaurants by area, before the area is handed to selectArea.
                session.setHomeAddress(null);
                AppPreferences.setCoordinates(getApplicationContext(),
                        "0","0");
                AppPreferences.setSearchRestosForArea(
                        getApplicationContext(), true);
                selectArea(select);
            }
        }
    }

    /**
     * Clears the deep-link values in the session, saves the city (when present) and the area to
     * preferences, puts the city and its country into the session, and returns the session and
     * city with RESULT_OK.
     */
    public void selectArea(Area selectArea) {
        session.setDeepLinkCategory(null);
        session.setDeepLinkRestaurant(null);
        session.setDeepLinkChain(null);
        session.setDeepLinkDiscount(false);
        session.setDeepLinkS2criteria(false);

        if (city != null) {
            AppPreferences.setCityCode(this, city.getCountry().getCode());
            AppPreferences.setCity(this, city);
        }

        AppPreferences.setAreaId(this, selectArea.getId());
        AppPreferences.setAreaName(this, selectArea.getName());
        AppPreferences.setVenezuelaArea(this, selectArea);
        AppPreferences.setAddress(this, selectArea);
        Intent intent = new Intent();
        if (city != null) {
            session.setSelectedCity(city);
            session.setSelectedCountry(city.getCountry());
        }

        intent.putExtra("extra_session", session);
        intent.putExtra("extra_city", city);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keys match the ones onCreate reads when it restores saved state.
        outState.putSerializable("extra_session", session);
        outState.putSerializable("extra_city", city);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's home button behaves like back.
                onBackPressed();
                handled = true;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Null when the areas came from the session and no fetch was started.
        if (areasTask != null) {
            areasTask.cancelDialog();
            areasTask.cancel(true);
        }
    }

    @Override
    public void onBackPressed() {
        // A cancelled result still carries the session, including any session received in
        // onActivityResult.
        Intent intent = new Intent();
        intent.putExtra("extra_session", session);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    @Override
    public void onTrackingFinished() {
        // Runs loadAreas again when tracking finishes.
        loadAreas();
    }
}
