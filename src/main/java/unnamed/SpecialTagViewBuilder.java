/*
 * Builds one toggle row for each active session special tag that the restaurant also carries, and
 * appends the rows to the home activity's content layout. buildSpecialTagViews adds rows without
 * removing existing ones, so repeated builds stack up unless clearSpecialTagViews empties the
 * layout first. The returned label and switch pairs give the caller access to each row's toggle.
 */
package unnamed;

import android.graphics.Typeface;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.SwitchCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privodex.activities.HomeActivity;
import com.privodex.model.SpecialTag;
import com.privodex.utils.Pair;

import java.util.ArrayList;

public class SpecialTagViewBuilder {

    private static SpecialTagViewBuilder instance;

    private SpecialTagViewBuilder(){

    }

    public static SpecialTagViewBuilder getInstance(){
        if(instance == null){
            instance = new SpecialTagViewBuilder();
        }
        return instance;
    }

    /**
     * Rows follow the order of the session's special tag list, not of restaurantTags. A null
     * session list gives an empty result and adds nothing to the layout.
     */
    public ArrayList<Pair<TextView,SwitchCompat>> buildSpecialTagViews(HomeActivity activity,
                                                                       ArrayList<String> restaurantTags, Typeface typeface){

        ArrayList<Pair<TextView,SwitchCompat>> views = new ArrayList<Pair<TextView,SwitchCompat>>();

        ArrayList<SpecialTag> specialTags = activity.session.getSpecialTag();
        ArrayList<String> restaurantSpecialTags = new ArrayList<String>();

        for (String t : restaurantTags) {
            // Every '#' is removed before matching against the session tag keys, so "#vegan" and
            // "ve#gan" both become "vegan".
            String reemplazoTag = t.replace("#","");
            restaurantSpecialTags.add(reemplazoTag);
        }


        if(specialTags != null) {
            for (int i = 0; i < specialTags.size(); i++) {
                if (specialTags.get(i).isActive()) {
                    // Inactive tags are skipped even when the restaurant has them. Matching is
                    // exact and case-sensitive on the tag key.
                    if (restaurantSpecialTags.contains(specialTags.get(i).getTag())) {

                        RelativeLayout relativeLayout = new RelativeLayout(activity);
                        // Sizes are dp values multiplied by screen density, so at density 2.0 the
                        // row is 96 px tall.
                        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (activity.displayMetrics.density * 48));
                        relativeLayout.setGravity(Gravity.CENTER);
                        relativeLayout.setBackgroundColor(activity.getResources().getColor(R.color.special_tag_background));
                        relativeLayout.setLayoutParams(relativeParams);

                        TextView textView = new TextView(activity);
                        textView.setTypeface(typeface);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, (int) (activity.displayMetrics.density * 48));
                        textView.setTextColor(activity.getResources().getColor(R.color.primary_text));
                        textView.setText(specialTags.get(i).getName());
                        // The dimension is read in pixels, but setTextSize takes scaled pixels, so
                        // dividing by density converts it back. For example, 32 px at density 2.0
                        // becomes 16.
                        textView.setTextSize(activity.getResources().getDimension(R.dimen.special_tag_text_size) / activity.getResources().getDisplayMetrics().density);
                        textView.setGravity(Gravity.CENTER);
                        textView.setPadding((int) (activity.displayMetrics.density * 15), 0, 0, 0);
                        textView.setLayoutParams(params);
                        // The label is tagged with the display name, while the switch below is
                        // tagged with the tag key.
                        textView.setTag(specialTags.get(i).getName());

                        // The switch is built in a themed context so it picks up the
                        // SwitchCompatTheme style. Setting its background to resource 0 then
                        // removes its default background.
                        ContextThemeWrapper cw = new ContextThemeWrapper(activity, R.style.SwitchCompatTheme);
                        final SwitchCompat switchCompat = new SwitchCompat(cw);
                        RelativeLayout.LayoutParams switchParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        switchParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        switchParams.setMargins(0, 0, (int) (15 * activity.displayMetrics.density), 0);
                        switchParams.addRule(RelativeLayout.CENTER_VERTICAL);
                        switchCompat.setLayoutParams(switchParams);
                        switchCompat.setTag(specialTags.get(i).getTag());
                        switchCompat.setBackgroundResource(0);



                        View divider = new View(activity);
                        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, (int) (1 * activity.displayMetrics.density));
                        dividerParams.setMargins( (int) (8 * activity.displayMetrics.density),0,  (int) (8 * activity.displayMetrics.density), 0);
                        divider.setBackgroundColor(activity.getResources().getColor(R.color.divider));
                        divider.setLayoutParams(dividerParams);

                        relativeLayout.addView(textView);
                        relativeLayout.addView(switchCompat);

                        // Each row is followed by a 1 dp divider with 8 dp side margins. The
                        // layout is made visible only once at least one row has been added.
                        activity.contentLayout.addView(relativeLayout);
                        activity.contentLayout.addView(divider);
                        activity.contentLayout.setVisibility(View.VISIBLE);

                        views.add(new Pair<TextView,SwitchCompat>(textView,switchCompat));
                    }
                }
            }
        }



        return views;

    }

    public void clearSpecialTagViews(HomeActivity activity){

        // Removes every child of the content layout, not only the rows built here.
        if (activity.contentLayout.getChildCount() > 0)
            activity.contentLayout.removeAllViews();

    }


}
