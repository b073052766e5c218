/*
 * Renders each basket entry of an order as a list row with title, unit price, line total and
 * quantity, and greys out entries that can no longer be ordered. getView first decides
 * availability from the basket's own flag and, for deals, from each deal product and its selected
 * options. It then styles the row, sets the warning text and computes prices with the adapter-wide
 * discount. The remove and quantity views carry the row position as their tag, so the two
 * listeners passed in by the caller can find the touched basket with basket(position).
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quick.and.easy.demo.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import objects.Basket;
import objects.DealProduct;
import objects.Ingredient;
import objects.IngredientsCategory;
import objects.ProductOption;

public class OrdersAdapter extends ArrayAdapter<String> {
    private LayoutInflater mInflater;
    private int mViewResourceId;
    private Context ctx;
    /**
     * Holds the caller's list itself rather than a copy, so the caller's changes show up after a
     * refresh; the initial empty list is replaced in the constructor.
     */
    private LinkedList<Basket> baskets = new LinkedList<>();
    /**
     * Scratch reference to the current row's selected options, overwritten on each non-deal
     * getView call.
     */
    private LinkedList<ProductOption> opt;
    private View.OnClickListener rmBtnListener;
    private View.OnClickListener editQuantityListener;

    /**
     * Percentage off, e.g. 20 means 20% off; only applied to non-deal baskets not marked as
     * excluded from discounts.
     */
    float discount;

    public OrdersAdapter(Context context, int textViewResourceId, LinkedList<Basket> baskets, View.OnClickListener rmBtnListener, View.OnClickListener editQuantityListener, float discount) {
        // Only the layout id goes to the superclass; the rows come from baskets, which is why
        // getCount reads baskets instead of the adapter's own list.
        super(context, textViewResourceId);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.baskets = baskets;
        this.ctx = context;
        this.rmBtnListener = rmBtnListener;
        this.editQuantityListener = editQuantityListener;
        this.discount = discount;
        this.mViewResourceId = textViewResourceId;
    }

    @Override
    public int getCount()
    {
        return baskets.size();
    }

    public Basket basket(int position)
    {
        return baskets.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        boolean isAvailable;

        // Inflates only when there is no recycled row. A reused row keeps the previous basket's
        // colours, listeners and visibility, so every property set below is set on both sides of
        // each branch.
        if (convertView == null) {
            convertView = mInflater.inflate(mViewResourceId, null);
        }

        TextView itemName = (TextView) convertView.findViewById(R.id.itNameBasket);
        TextView priceTxt = (TextView) convertView.findViewById(R.id.priceBasket);
        TextView sinoloTxt = (TextView) convertView.findViewById(R.id.sinoloBasket);
        TextView quantityTxt = (TextView) convertView.findViewById(R.id.quantityBasket);
        TextView decrease = (TextView) convertView.findViewById(R.id.decrease);
        ImageView rmBtn = (ImageView) convertView.findViewById(R.id.deleteItemBasket);
        TextView notAvailableTxt = (TextView) convertView.findViewById(R.id.not_available_warning);

        // Starts from the basket's own flag; the checks below can only turn it to false.
        isAvailable = baskets.get(position).isAvailable();

        if(baskets.get(position).isAvailable())
        {
            // A non-zero deal id marks a deal, whose availability depends on every contained
            // product and the options chosen for it.
            if(baskets.get(position).getDealId() != 0)
            {
                for (DealProduct product : baskets.get(position).getProducts()) {
                    // One unavailable product makes the whole deal unavailable, so the scan stops
                    // there.
                    if (!product.isAvailable()) {
                        isAvailable = false;
                        break;
                    }

                    // Collects ids of ingredients this product may not have inside a deal, either
                    // excluded from deals or out of stock. A selected option whose option id is in
                    // this list makes the deal unorderable.
                    ArrayList<Integer> optionIds = new ArrayList<>();
                    for(IngredientsCategory ingredientCategory : product.getIngredientCategories())
                    {
                        for(Ingredient ingredient : ingredientCategory.getIngredients())
                        {
                            if(ingredient.isDealExcluded() || !ingredient.isAvailable())
                            {
                                optionIds.add(ingredient.getId());
                            }
                        }
                    }
                    for(ProductOption option : product.getSelectedOptions())
                    {
                        if (optionIds.contains(option.getOptionId())) {
                            isAvailable = false;
                            // This break leaves only the options loop; the products loop carries
                            // on, but isAvailable stays false.
                            break;
                        }
                    }
                }
            }else{
                // For a plain product only out-of-stock ingredients count; deal exclusion is not
                // checked here.
                ArrayList<Integer> optionIds = new ArrayList<>();
                for(IngredientsCategory ingredientCategory : baskets.get(position).getIngredientCategories())
                {
                    for(Ingredient ingredient : ingredientCategory.getIngredients())
                    {
                        if(!ingredient.isAvailable())
                        {
                            optionIds.add(ingredient.getId());
                        }
                    }
                }
                for(ProductOption option : baskets.get(position).getOptSelect())
                {
                    if (optionIds.contains(option.getOptionId())) {
                        isAvailable = false;
                        break;
                    }
                }
            }
        }else{
            isAvailable = false;
        }

        if(!isAvailable)
        {
            itemName.setTextColor(ctx.getResources().getColor(R.color.background_color));
            priceTxt.setTextColor(ctx.getResources().getColor(R.color.background_color));
            sinoloTxt.setTextColor(ctx.getResources().getColor(R.color.background_color));
            quantityTxt.setTextColor(ctx.getResources().getColor(R.color.background_color));

            notAvailableTxt.setVisibility(View.VISIBLE);
            quantityTxt.setOnClickListener(null);
            decrease.setVisibility(View.GONE);
            // Tells a whole-item problem from an option problem. If the basket flag itself is
            // false, the product or deal is gone; otherwise one of its chosen ingredients or deal
            // options is.
            if(!baskets.get(position).isAvailable())
            {
                notAvailableTxt.setText((baskets.get(position).getDealId() == 0)? ctx.getString(R.string.product_not_available) : ctx.getString(R.string.deal_not_available));
            }else{
                notAvailableTxt.setText((baskets.get(position).getDealId() == 0)? ctx.getString(R.string.ingredient_not_available) : ctx.getString(R.string.deal_option_not_available));
            }
        }else{
            itemName.setTextColor(ctx.getResources().getColor(R.color.dark_gray));
            priceTxt.setTextColor(ctx.getResources().getColor(R.color.dark_gray));
            sinoloTxt.setTextColor(ctx.getResources().getColor(R.color.dark_gray));
            quantityTxt.setTextColor(ctx.getResources().getColor(R.color.dark_gray));
            // The quantity listener is attached only in the available branch; the unavailable branch
            // clears it from a recycled row.
            quantityTxt.setOnClickListener(editQuantityListener);
            notAvailableTxt.setVisibility(View.GONE);

            // The decrease marker shows only when the basket reports it is not sufficient.
            if(!baskets.get(position).isSufficient())
            {
                decrease.setVisibility(View.VISIBLE);
            }else{
                decrease.setVisibility(View.GONE);
            }
        }


        // Runs after the availability styling, so it overrides the total's colour even on greyed
        // rows. A null products list marks a non-deal basket.
        if(discount > 0.0F && !baskets.get(position).isExcludeDiscount() && (baskets.get(position).getProducts() == null))
        {
            sinoloTxt.setTextColor(ctx.getResources().getColor(R.color.discount_price));
        }

        float itPrice = 0;

        itemName.setText(baskets.get(position).getTitle());

        float optPriceAll = 0;

        // Option prices are added only for non-deals; a deal's price is used as stored.
        if(baskets.get(position).getDealId() == 0) {
            opt = baskets.get(position).getOptSelect();

            for (int j = 0; j < opt.size(); j++) {
                optPriceAll += opt.get(j).getPrice();
            }
        }

        itPrice = baskets.get(position).getPrice() + optPriceAll;


        float sinolo = 0;
        // Worked example: unit price 10, discount 20, quantity 3 gives (10 - 10*20/100) * 3 = 24.
        // An excluded basket or a deal gives 10 * 3 = 30.
        if(!baskets.get(position).isExcludeDiscount() && (baskets.get(position).getProducts() == null))
        {
            sinolo = (itPrice - itPrice*discount/100) * baskets.get(position).getQuantity();
        }else{
            sinolo = itPrice * baskets.get(position).getQuantity();
        }

        // String.format uses the default locale, which may print a comma as decimal separator; the
        // replace turns "24,00" into "24.00" before the euro sign.
        priceTxt.setText(String.format("%.02f",itPrice).replace(",",".") + "€");
        sinoloTxt.setText(String.format("%.02f",sinolo).replace(",",".") + "€");

        quantityTxt.setText(baskets.get(position).getQuantity() + "");
        // Tags carry the position so the shared listeners know which row was tapped.
        rmBtn.setTag(position);
        rmBtn.setOnClickListener(rmBtnListener);
        quantityTxt.setTag(position);

        return convertView;
    }
}
