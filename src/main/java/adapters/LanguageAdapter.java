/*
 * Fills a list of language names. Each row shows the name, a flag for three known names, and a
 * marker on the language the user chose. The chosen language is read from shared preferences and
 * defaults to the first language in the stored general object. It is compared with the title at
 * the same position in that object's language list, so the array passed in must follow the same
 * order as that list.
 */
package adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.quick.and.easy.demo.R;

import java.util.LinkedList;

import objects.FavoriteItem;
import objects.GeneralObject;

import utilities.Tools;

public class LanguageAdapter extends ArrayAdapter<String> {
    /**
     * The names shown. getCount uses this array's length rather than the ArrayAdapter's own items,
     * which the two-argument super constructor leaves empty.
     */
    private String[] lang;
    private int mViewResourceId;
    private LayoutInflater mInflater;
    private Context ctx;

    public LanguageAdapter(Context ctx, int mViewResourceId, String[] lang) {
        super(ctx, mViewResourceId);
        mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.ctx = ctx;
        this.mViewResourceId = mViewResourceId;
        this.lang = lang;
    }

    public void setFavList(LinkedList<FavoriteItem> favList) {
        this.lang = lang;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return lang.length;
    }

    /**
     * Returns the language name at index i.
     */
    public String favListOnlySelected(int i) {
        return lang[i];
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // A recycled row is reused when there is one. Inflating with a null root means the
        // layout's own size parameters are not applied.
        if (convertView == null) {
            convertView = mInflater.inflate(mViewResourceId, null);
        }
        // Any failure while finding or filling these views is logged, and the row is still
        // returned.
        try {
            TextView tv = convertView.findViewById(R.id.languageTx);
            tv.setText(lang[position]);
            ImageView flag = convertView.findViewById(R.id.flag_icon);
            // A name other than these three leaves the flag as it was inflated, or as the recycled
            // row had it.
            if (lang[position].equals("Русский")) {
                flag.setImageResource(R.drawable.ru);
            } else if (lang[position].equals("Ελληνικά")) {
                flag.setImageResource(R.drawable.el);
            } else if (lang[position].equals("English")) {
                flag.setImageResource(R.drawable.en);
            }
        } catch (Exception e) {
            Log.e("Exception ", "lang Adapter" + e);
        }

        // Loaded on every row that is drawn. This needs a stored general object whose language
        // list has at least position + 1 entries.
        GeneralObject generalObject = (GeneralObject) Tools.loadObj(ctx, "generalObject");
        SharedPreferences spf = ctx.getSharedPreferences("myPrefs_p", Context.MODE_PRIVATE);
        String languageLoad = spf.getString(
                "languagName",
                generalObject.getStartObj().getLng().get(0).getTitle()
        );
        // Shows the marker on the chosen language and hides it on a reused view of another.
        if(languageLoad.equals(generalObject.getStartObj().getLng().get(position).getTitle())){
            convertView.findViewById(R.id.selected).setVisibility(View.VISIBLE);
        }else{
            convertView.findViewById(R.id.selected).setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }
}
