/*
 * Supplies ViewPager pages, one per product, each a full-size center-cropped product image loaded
 * with Picasso. Where the matching actives entry is false, a layout_not_available overlay is
 * stacked on the image; otherwise the image alone is shown. Tapping the page toggles the
 * fragment's information panel with a sliding animation. Because getItemPosition always returns
 * POSITION_NONE, calling updateData makes the pager discard and rebuild every page.
 */
package pager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.quick.and.easy.demo.R;
import com.squareup.picasso.Picasso;

import fragments.InsideCategory;

import objects.Product;

public class MyPagerAdapter extends PagerAdapter {
	private ImageView iv;
	private Context context;
	/**
	 * Read by position alongside products, so it must be at least as long as products, or
	 * instantiateItem throws ArrayIndexOutOfBoundsException.
	 */
	private boolean[] actives;
	private final InsideCategory fragment;
	Product[] products;
	private View.OnClickListener imageClickListener;
		
	public MyPagerAdapter(Context context, Product[] products, boolean[] actives, InsideCategory fragment) {
		super();
		this.context = context;
		this.products = products;
		this.actives = actives;
		this.fragment = fragment;

		// Toggles the product information panel with a slide animation
		imageClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(fragment.getInformation().isShown()) {
					TranslateAnimation anim = new TranslateAnimation(0, 0, 0, fragment.getInformation().getHeight());
					anim.setDuration(500);
					anim.setFillAfter(true);
					fragment.getInformation().setAnimation(anim);
					fragment.getInformation().startAnimation(anim);
					fragment.getInformation().setVisibility(View.INVISIBLE);
				} else {
					TranslateAnimation anim = new TranslateAnimation(0, 0, fragment.getInformation().getHeight(), 0);
					anim.setDuration(500);
					anim.setFillAfter(true);
					fragment.getInformation().setAnimation(anim);
					fragment.getInformation().startAnimation(anim);
					fragment.getInformation().setVisibility(View.VISIBLE);
				}
			}
		};
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		// Overwritten on each call, so the field holds only the most recently built image.
		iv = new ImageView(context);

		// Example: with actives {true, false}, page 1 gets the overlay and page 0 the plain
		// clickable image.
		if(!actives[position]) {
			RelativeLayout rl = new RelativeLayout(context);
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			rl.setLayoutParams(rlp);

			Picasso.with(context).load(products[position].getImage()).into(iv);
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			iv.setLayoutParams(rlp);
			rl.addView(iv);

			View notavailable = android.view.LayoutInflater.from(context).inflate(R.layout.layout_not_available, null);
			// The overlay is added after the image and lies on top of it, so here it carries the
			// click listener.
			notavailable.setOnClickListener(imageClickListener);
			TextView tv = (TextView) notavailable.findViewById(R.id.text);
			notavailable.setLayoutParams(rlp);
			rl.addView(notavailable);
			container.addView(rl);
			return rl;
		} else {
			if (!actives[position]) {
				LinearLayout ll = (LinearLayout) android.view.LayoutInflater.from(context).inflate(R.layout.layout_not_available, null);
				ll.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
				TextView tv = (TextView) ll.findViewById(R.id.text);
				container.addView(ll);
				return ll;
			} else {
				RelativeLayout rl = new RelativeLayout(context);
				RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				rl.setLayoutParams(rlp);

				Picasso.with(context).load(products[position].getImage()).into(iv);
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				iv.setLayoutParams(rlp);

				iv.setOnClickListener(imageClickListener);

				rl.addView(iv);

				container.addView(rl);
				return rl;
			}
		}
	}

	private Bitmap getRotatedBitmap(Bitmap source) {
		Matrix matrix = new Matrix();
		matrix.postRotate(-90, source.getWidth()/2, source.getHeight()/2);
		Bitmap rotatedBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight()/2, matrix, true);
		return rotatedBitmap;

	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Works because instantiateItem returns the page view itself as the key object.
		container.removeView((View) object);
	}

	@Override
	public int getCount() {
		return products.length;
	}
	
	public void updateData() {
		notifyDataSetChanged();
	}
	
	@Override
	public int getItemPosition(Object object) {
		// Tells the pager that no existing page keeps its position, so every page is rebuilt after
		// a data change.
		return POSITION_NONE;
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == (object);
	}

	

}
