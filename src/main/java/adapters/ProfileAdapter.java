/*
 * Lays out the store's categories two per row, each with an image and title, and opens a
 * category's contents when its image is tapped. The constructor pairs the categories once through
 * convert. getView binds one pair per row and tags each image with an ExtraObjectCategory holding
 * its id, title, deal flag and thumbnail. imageListener reads that tag to build the arguments for
 * an InsideCategory fragment. An image address equal to the text "null" falls back to the store's
 * own image, both in the row and in the thumbnail passed on.
 */
package adapters;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.toolbox.NetworkImageView;
import com.quick.and.easy.demo.R;

import fragments.InsideCategory;

import java.util.LinkedList;

import objects.Category;
import objects.ExtraObjectCategory;
import objects.GeneralObject;
import objects.ImageTextProfile;

import utilities.AppController;

public class ProfileAdapter extends ArrayAdapter<String> {

    private LayoutInflater mInflater;
    private Context ctx;
    private int mViewResourceId;
    private LinkedList<ImageTextProfile> imTx;
    /**
     * Supplies the categories and the store's fallback image, and is passed whole to the opened
     * fragment.
     */
    private GeneralObject GenObject;
    private FragmentManager fm;
    /**
     * One Bundle shared by every click; each tap overwrites the same keys before handing it to a
     * new fragment.
     */
    private Bundle data = new Bundle();
    private ExtraObjectCategory extraObj;
    private float discount;

    public ProfileAdapter(Context context, int textViewResourceId, GeneralObject genObj, FragmentManager fm, float discount)
    {
        super(context, textViewResourceId);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.ctx = context;
        // Must be assigned before convert runs below, because convert reads this field as well as
        // its argument.
        this.GenObject = genObj;
        this.mViewResourceId = textViewResourceId;
        this.imTx = convert(genObj);
        this.fm = fm;
        this.discount = discount;
    }

    @Override
    public int getCount() {
        // Any exception while reading the size is logged and the list is reported as empty.
        try {
            return imTx.size();
        }
        catch (Exception e)
        {
            Log.e("Exception","" + e);
            return 0;
        }
    }

    public ImageTextProfile getImageText(int p) {
        return imTx.get(p);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View gridview = convertView;
        if (gridview == null) {
            gridview = mInflater.inflate(mViewResourceId, parent, false);
        }

        TextView text1 = (TextView) gridview.findViewById(R.id.catText1);
        TextView text2 = (TextView) gridview.findViewById(R.id.catText2);

        NetworkImageView img1 = (NetworkImageView) gridview.findViewById(R.id.catImage1);
        NetworkImageView img2 = (NetworkImageView) gridview.findViewById(R.id.catImage2);


        text1.setText(imTx.get(position).getText());
        text2.setText(imTx.get(position).getText2());
        // extraObj is reused: it is built here for the left cell and tagged onto img1, then
        // rebuilt below for the right cell.
        extraObj = new ExtraObjectCategory(imTx.get(position).getCat(),imTx.get(position).getText(),imTx.get(position).isDeals(),imTx.get(position).getImg());
        if(!imTx.get(position).getImg().equals("null")) {
            img1.setImageUrl(imTx.get(position).getImg(), AppController.getInstance().getImageLoader());
        }else{
            img1.setImageUrl(GenObject.getStartObj().getStore().getImage(), AppController.getInstance().getImageLoader());
        }
        img1.setTag(extraObj);
        img1.setOnClickListener(imageListener);

        extraObj = new ExtraObjectCategory(imTx.get(position).getCat2(),imTx.get(position).getText2(),imTx.get(position).isDeals2(),imTx.get(position).getImg2());

        // A null second title marks the last row of an odd-sized category list. The right cell is
        // hidden with INVISIBLE rather than GONE, so it still takes up its space in the row.
        if(imTx.get(position).getText2() == null)
        {
            img2.setVisibility(View.INVISIBLE);
            text2.setVisibility(View.INVISIBLE);
        }else {
            img2.setVisibility(View.VISIBLE);
            text2.setVisibility(View.VISIBLE);
            if(!imTx.get(position).getImg2().equals("null")) {
                img2.setImageUrl(imTx.get(position).getImg2(), AppController.getInstance().getImageLoader());
            }else{
                img2.setImageUrl(GenObject.getStartObj().getStore().getImage(), AppController.getInstance().getImageLoader());
            }
            img2.setTag(extraObj);
            img2.setOnClickListener(imageListener);
        }


        return gridview;
    }

    View.OnClickListener imageListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // Slides the new fragment in over the content area in place of the grid.
            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left);
            data.putString("categoryName",((ExtraObjectCategory)view.getTag()).getCategoryName());
            String img = ((ExtraObjectCategory)view.getTag()).getThumb();
            // Guards both a missing thumbnail and the text "null", replacing either with the store
            // image.
            if (img == null || img.equals("null"))
            {
                img = GenObject.getStartObj().getStore().getImage();
            }
            data.putString("categoryThumb",img);
            data.putInt("categoryId",((ExtraObjectCategory)view.getTag()).getCategoryId());
            data.putBoolean("deals",((ExtraObjectCategory)view.getTag()).isDeal());
            data.putFloat("discount",discount);
            data.putSerializable("genObj",GenObject);

            Fragment insideCategory = new InsideCategory();
            if(data != null) {
                insideCategory.setArguments(data);
            }
            ft.replace(R.id.content_layout, insideCategory, "insideCategory");
            // commitAllowingStateLoss lets the switch go through even after the activity has saved
            // its state, at the cost of the change not being restored.
            ft.commitAllowingStateLoss();
        }
    };

    private LinkedList<ImageTextProfile> convert( GeneralObject genObj)
    {
        LinkedList<ImageTextProfile> imgTxs = new LinkedList<>();
        int cel = 0;
        // Worked example: with 5 categories, rows is 4 and resto is 1. The loop pairs (0,1) and
        // (2,3), skips i=4 because cel=5 is not below 4, and the block after the loop adds
        // category 4 alone. With 4 categories resto is 0, and with none the list stays empty.
        int rows = (GenObject.getCategories().size() / 2) * 2;
        int resto = GenObject.getCategories().size() - rows;
        for(int i = 0; i < genObj.getCategories().size(); i += 2)
        {
            cel = i + 1;
            if(cel < rows) {

                imgTxs.add(new ImageTextProfile(genObj.getCategories().get(i).getTitle(), genObj.getCategories().get(cel).getTitle(), genObj.getCategories().get(i).getImage(), genObj.getCategories().get(cel).getImage(), genObj.getCategories().get(i).getCategory_id(), genObj.getCategories().get(cel).getCategory_id(), genObj.getCategories().get(i).isDeals(),genObj.getCategories().get(cel).isDeals()));
            }
        }

        // An odd leftover gets a row whose second cell has null title and image, id 0 and no deal
        // flag; getView hides that cell.
        if(resto != 0)
        {
            int cat = GenObject.getCategories().size()-1;
            imgTxs.add(new ImageTextProfile(genObj.getCategories().get(cat).getTitle(), null, genObj.getCategories().get(cat).getImage(),null, genObj.getCategories().get(cat).getCategory_id(),0, genObj.getCategories().get(cat).isDeals(),false));
        }

        return imgTxs;
    }
}
