/*
 * Loads banners in the background, keeps those that suit the current session and restaurants, and
 * reports the result to a listener. loadBanners stores the listener, session and restaurant list
 * in the shared instance, then runs a BannerTask whose callback reads those fields when the result
 * arrives. filterBanners picks active banners by country, then by city or the "all" location, then
 * by isBannerDisplayable's image, weekday, date, hour and promo-branch rules. Kept banners go on
 * the session, with non-random ones first and random ones shuffled at the end.
 */
package unnamed;

import android.app.Activity;

import com.privodex.model.Restaurant;
import com.privodex.model.Session;
import com.privodex.model.banner.Banner;
import com.privodex.model.banner.Branches;
import com.privodex.services.bannermanager.BannerResult;
import com.privodex.services.bannermanager.BannerTask;
import com.privodex.services.core.JSONClient;
import com.privodex.services.core.ServiceTaskCallback;
import com.privodex.utils.CardImageUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Random;

public class BannerManager {
    /**
     * Created lazily by getInstance, so the fields below outlive any one screen and are
     * overwritten by each loadBanners call.
     */
    private static BannerManager instance = null;
    private BannerDisplayListener callback;
    private BannerTask bannerTask;
    private Session session;
    private ArrayList<Restaurant> restaurants;

    private BannerManager(){}

    public static BannerManager getInstance() {
        if (instance == null) {
            instance = new BannerManager();
        }
        return instance;
    }

	/**
	 * The listener, session and restaurants are stored before execute so the task callback can
	 * read them when it fires. Each call builds a new task and replaces the one cancelLoading acts
	 * on. A second call before the first finishes redirects both results to the newest listener.
	 */
	public void loadBanners(final Activity activity, Session session, ArrayList<Restaurant> restaurants, BannerDisplayListener callback) {
        this.callback = callback;
        setBannerTask(new BannerTask(activity, JSONClient.DialogType.NONE));
        getBannerTask().setCallback(bannerTaskCallback);
        this.session = session;
        this.restaurants = restaurants;
        getBannerTask().execute();
	}

	/**
	 * Reads callback, session and restaurants from the instance when a result arrives, not when
	 * the task was started.
	 */
	private ServiceTaskCallback<BannerResult> bannerTaskCallback = new ServiceTaskCallback<BannerResult>() {
        @Override
        public void onRefreshToken() {

        }

        @Override
        public void onSuccess(BannerResult banner) {
            handleResult(banner);
        }

        @Override
        public void onFail() {
            callback.onBannerResult("error", session, false);
        }

        // On the branch that filters, the kept banners replace the session's banner list before
        // the listener gets "resultOk" with true. The other branch sends "log" with false and
        // leaves the session as it was.
        public void handleResult(BannerResult result) {
            if (result == null || result.responseCode != 0) {
                ArrayList<Banner> bannerList = filterBanners(result.getBanner(), restaurants);
                session.setBanner(bannerList);
                callback.onBannerResult("resultOk", session, true);
            }
            else {
                callback.onBannerResult("log", session, false);
            }
        }
    };

	/**
	 * Does nothing until loadBanners has created a task. Otherwise it closes the task's dialog and
	 * then cancels the task.
	 */
	public void cancelLoading() {
        if (getBannerTask() != null) {
            getBannerTask().cancelDialog();
            getBannerTask().cancel(true);
        }
    }

    public BannerTask getBannerTask() {
        return bannerTask;
    }

    public void setBannerTask(BannerTask bannerTask) {
        this.bannerTask = bannerTask;
    }

    /**
     * Returns an empty list when the session has no selected city. A banner is kept only if it is
     * active, its display country maps through toCountryCode to the session's country code, its
     * location is the city key or "all", and isBannerDisplayable accepts it. The input list order
     * is kept before sorting.
     */
    public ArrayList<Banner> filterBanners(ArrayList<Banner> banners, final ArrayList<Restaurant> restaurants) {
        String countryCode = session.returnCountryCode();

        ArrayList<Banner> filteredBanners = new ArrayList<>();

        if(session.getSelectedCity() != null) {
            // The city name has spaces turned into hyphens and is lowercased before normalize, so
            // "San Jose" becomes "san-jose" before that step.
            String locationBanner = CardImageUtils.normalize(session.getSelectedCity().getName().replace(" ", "-").toLowerCase());
            for (int i = 0; i < banners.size(); i++) {
                //check if active and country and location
                if (banners.get(i).isActive()) {
                    if (countryCode.equals(toCountryCode(banners.get(i).getDisplay().getCountry()))) {
                        // A banner whose location is exactly "all" matches any selected city in
                        // its country.
                        if (locationBanner.equals(banners.get(i).getDisplay().getLocation()) ||
                                banners.get(i).getDisplay().getLocation().equals("all")) {
                            //check if complies with the rules of Display and Promo type
                            if (isBannerDisplayable(banners.get(i), restaurants)) {
                                filteredBanners.add(banners.get(i));
                            }
                        }
                    }
                }
            }
            // Boolean ordering puts false before true, so non-random banners move to the front.
            // The sort is stable, so their relative order is kept: [R1, F1, R2, F2] becomes [F1,
            // F2, R1, R2].
            Collections.sort(filteredBanners, new Comparator() {
                public int compare(Object object1, Object object2) {
                    return compareByRandom((Banner)object1, (Banner)object2);
                }

                public int compareByRandom(Banner banner1, Banner banner2) {
                    return ((Boolean)banner1.getDisplay().isRandom()).compareTo(banner2.getDisplay().isRandom());
                }
            });

            // If no banner is random the index stays at the end, so nothing is shuffled.
            int randomIndex = filteredBanners.size();
            for (int i = 0; i < filteredBanners.size(); i++){
                if (filteredBanners.get(i).getDisplay().isRandom()){
                    randomIndex = i;
                    break;
                }
            }

            // A fresh nanoTime seed gives a different order on each call. The shuffle works on a
            // subList view, so it rearranges only the random tail of filteredBanners in place. For
            // [F1, F2, R1, R2] the index is 2, and only R1 and R2 may swap.
            long seed = System.nanoTime();
            Collections.shuffle(filteredBanners.subList(randomIndex, filteredBanners.size()), new Random(seed));
        }
        return filteredBanners;
    }
    /**
     * Rejects a banner with no mobile image, one shown on another weekday, one outside its date
     * window or hour range, and a promo banner whose branches match none of the given restaurants.
     * For promo banners it also rewrites matched branch links and marks them selected, so this
     * call changes the banner it checks.
     */
    public boolean isBannerDisplayable(Banner banner, ArrayList<Restaurant> restaurants) {
        int dayOfWeek;
        int hour;
        boolean displayable = true;
        // Any exception, such as a date that fails to parse, is printed and the banner is
        // returned as not displayable.
        try {
            // Promo banners take their image from results, others from main. A null or empty file
            // name rejects the banner before any date work.
            if(banner.isPromoType())
            {
                if(banner.getResults().getFileNameMobileV2() == null || banner.getResults().getFileNameMobileV2().equals(""))
                    return false;
            }
            else
            {
                if(banner.getMain().getFileNameMobileV2() == null || banner.getMain().getFileNameMobileV2().equals(""))
                    return false;
            }
            Calendar calendar = Calendar.getInstance();
            // Calendar numbers days from Sunday as 1 to Saturday as 7, and the banner's weekday
            // list is matched against these values.
            dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
            hour = calendar.get(Calendar.HOUR_OF_DAY);
            if(!banner.getDisplay().getWeekday().contains(dayOfWeek))
            {
                displayable = false;
            }
            else{
                SimpleDateFormat dfDate = new SimpleDateFormat("MM/dd/yyyy");
                Date now = new Date(System.currentTimeMillis());
                Date startDate = dfDate.parse(banner.getDisplay().getStartDate());
                Date endDate = dfDate.parse(banner.getDisplay().getEndDate());
                // Both bounds are strict. Dates parse to midnight, so with an end date of 06/30
                // the banner stops at the start of that day. Any moment on the start date after
                // midnight is inside the window.
                if (now.after(startDate) && now.before(endDate))
                {
                    // The hour range is inclusive at both ends. With a start of 9 and an end of
                    // 17, hours 9 through 17 pass, so the banner shows until 17:59.
                    if (!(hour >= banner.getDisplay().getStartHour() && hour <= banner.getDisplay().getEndHour()))
                    {
                        displayable = false;
                    }
                    else{
                        if(banner.isPromoType())
                        {
                            // Branch restaurant ids are collected in branch order, so index j in
                            // bannerIds matches index j in getBranches(). Ids are compared as
                            // strings against String.valueOf of each restaurant id.
                            ArrayList<String> bannerIds = new ArrayList<>();
                            String host = "";
                            String outputLink[];
                            for(int i = 0 ; i < banner.getResults().getBranches().size(); i++ )
                            {
                                bannerIds.add(banner.getResults().getBranches().get(i).getRestaurantId());
                            }
                            boolean found = false;
                            for (int i = 0; i < restaurants.size(); i++) {
                                for (int j = 0; j < bannerIds.size(); j++) {
                                    if (bannerIds.get(j).equals(String.valueOf(restaurants.get(i).getId()))) {
                                        outputLink = banner.getResults().getBranches().get(j).getOutputLink().split("/");
                                        // Keeps the first two slash-separated segments of the
                                        // branch link and appends the restaurant's link. "x/y/old"
                                        // becomes "x/y/" followed by getRestaurantLink(). A link
                                        // with fewer than two segments throws, and the catch below
                                        // rejects the banner.
                                        host = outputLink[0] + "/" + outputLink[1] + "/" + restaurants.get(i).getRestaurantLink();
                                        banner.getResults().getBranches().get(j).setOutputLink(host);
                                        banner.getResults().getBranches().get(j).setSelected(true);
                                        found = true;
                                        // Leaves only the inner loop, so each restaurant updates
                                        // at most its first matching branch, and the outer loop
                                        // still checks the remaining restaurants.
                                        break;
                                    }
                                }
                            }
                            if(!found) {
                                displayable = false;
                            }
                        }
                    }
                }
                else
                {
                    displayable = false;
                }
            }
        }catch (Exception e)
        {
            e.printStackTrace();
            displayable = false;
        }
        return displayable;
    }
    /**
     * Each line overwrites result only when its name matches exactly and case-sensitively, so
     * names not listed here keep the initial value. Several countries accept both a plain and an
     * accented spelling.
     */
    public String toCountryCode(String country)
    {
        String result = "";
        result = country.equals("uruguay") ? "uy" : result;
        result = country.equals("chile") ? "cl" : result;
        result = country.equals("argentina") ? "ar" : result;
        result = country.equals("puerto rico") ? "pr" : result;
        result = country.equals("brasil") || country.equals("brazil") ? "br" : result;
        result = country.equals("colombia") ? "co" : result;
        result = country.equals("peru") || country.equals("per\u00fa")  ? "pe" : result;
        result = country.equals("venezuela") ? "ve" : result;
        result = country.equals("mexico") || country.equals("m\u00e9xico") ? "mx" : result;
        result = country.equals("panama") || country.equals("panam\u00e1") ? "pa" : result;
        result =  country.equals("ecuador") ? "ec" : result;
        result =  country.equals("paraguay") ? "py" : result;

        return result;
    }
}
