/*
 * Shows a list of resolved activities as rows, each with its application's label and icon. The
 * array elements are treated as ResolveInfo, and every getView call inflates the row layout and
 * loads both values through the activity's PackageManager.
 */
package unnamed;

import android.app.Activity;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ResolveInfoAdapter extends ArrayAdapter {
    Object[] resolveInfos;
    Activity activity;
    int layoutId;
    Typeface typeface;

    public ResolveInfoAdapter(Activity activity, int layoutId, Object[] resolveInfos, Typeface typeface){
        super(activity,layoutId,resolveInfos);
        this.activity=activity;
        this.resolveInfos =resolveInfos;
        this.layoutId=layoutId;
        this.typeface = typeface;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // A new row is inflated on every call; convertView is not reused.
        View row = inflater.inflate(layoutId, null);

        TextView label = (TextView)row.findViewById(R.id.app_label);
        // The label comes from the owning application, not the activity, so two activities of one
        // app show the same text.
        label.setText(((ResolveInfo) resolveInfos[position]).activityInfo.applicationInfo.loadLabel(activity.getPackageManager()).toString());
        label.setTypeface(typeface);

        ImageView icon=(ImageView)row.findViewById(R.id.app_icon);
        icon.setImageDrawable(((ResolveInfo) resolveInfos[position]).activityInfo.applicationInfo.loadIcon(activity.getPackageManager()));
        return row;
    }
}
