/*
 * Lists the saved favorites that belong to the address currently held by the Main activity. With
 * no saved "User" object, a login prompt is shown instead. Otherwise the "favorites" object is
 * loaded through Tools, and checkFav filters it by address id, replacing favArray. The filtered
 * list goes to FavoriteAdapter together with this fragment, and removeItemById drops entries from
 * that same list and shows the empty message once nothing remains.
 */
package fragments;

import activities.Main;

import adapters.FavoriteAdapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quick.and.easy.demo.R;

import java.util.LinkedList;
import java.util.Objects;

import objects.FavoriteItem;

import utilities.Tools;

public class Favorites extends Fragment{
    private LinkedList<FavoriteItem> favArray=new LinkedList<>();
    /**
     * Filtered list built by checkFav, which also becomes favArray.
     */
    LinkedList<FavoriteItem> tempFav;
    private TextView empty;

    public Favorites(){

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_favorites, container, false);

        Context context=v.getContext();
        RecyclerView rv = v.findViewById(R.id.favoritesList);
        empty=v.findViewById(R.id.favorites_empty);
        // Cleared so a recreated view does not show entries from an earlier load.
        favArray.clear();

        if(Tools.loadObj(context,"User")==null){
            empty.setText(R.string.login_for_favorites);
            empty.setVisibility(View.VISIBLE);
        }else{
            try{
                favArray=(LinkedList<FavoriteItem>)Tools.loadObj(context,"favorites");
                if(checkFav().size()==0){
                    empty.setText(R.string.empty_favorites);
                    empty.setVisibility(View.VISIBLE);
                }
            }catch (ClassCastException e){
                empty.setText(R.string.empty_favorites);
                empty.setVisibility(View.VISIBLE);
            }
        }
        // Filtering again leaves an already filtered list unchanged; without a user it yields an
        // empty list.
        rv.setAdapter(new FavoriteAdapter(context,R.layout.all_product_list,checkFav(),this));

        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        return v;
    }

    public void removeItemById(int id){

        for(int i=0; i<favArray.size(); i++){
            if(favArray.get(i).getProductId()==id) {
                favArray.remove(i);
                // Stepping back re-checks the index that the next element shifted into, so
                // adjacent duplicates are both removed.
                i--;
            }
        }
        if(favArray.isEmpty()){
            empty.setText(R.string.empty_favorites);
            empty.setVisibility(View.VISIBLE);
        }
    }
    public  void clearFragmentStack(FragmentManager fm){
        FragmentManager fm2 = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
        // popBackStack only queues a pop, so the count read in the condition does not drop during
        // the loop and one pop is queued per entry.
        for(int i=0; i<fm2.getBackStackEntryCount();i++){
            fm2.popBackStack();
        }
    }

    /**
     * Keeps only favorites whose address id equals Main's addressId and stores the result back in
     * favArray, so later removals work on the filtered list.
     */
    private LinkedList<FavoriteItem> checkFav(){
        tempFav=new LinkedList<>();
        for(int t=0; t<favArray.size(); t++){
            if(favArray.get(t).getAddress_id() == ((Main) Objects.requireNonNull(getActivity())).addressId)
                tempFav.add(favArray.get(t));
        }
        if(tempFav.size()==0){
            empty.setVisibility(View.VISIBLE);
        }
        favArray=tempFav;
        return favArray;
    }
}
