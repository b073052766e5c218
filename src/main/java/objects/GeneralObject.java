package objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * The cached start data plus the categories and deals of the current substore, shared between
 * screens through the file "generalObject".
 */
public class GeneralObject implements Serializable {
    /**
     * Fixed so the saved file still loads after compatible changes. Every field type must be
     * Serializable too, or saving fails.
     */
    private static final long serialVersionUID = 1L;

    private StartObject startObj;
    /**
     * Both lists start empty so a new object never returns null; the setters can still store null.
     */
    private LinkedList<Category> categories = new LinkedList<>();
    private ArrayList<Deal> deals = new ArrayList<>();

    public StartObject getStartObj() {
        return startObj;
    }

    public void setStartObj(StartObject startObj) {
        this.startObj = startObj;
    }

    public LinkedList<Category> getCategories() {
        return categories;
    }

    public void setCategories(LinkedList<Category> categories) {
        this.categories = categories;
    }

    public ArrayList<Deal> getDeals() {
        return deals;
    }

    public void setDeals(ArrayList<Deal> deals) {
        this.deals = deals;
    }
}
