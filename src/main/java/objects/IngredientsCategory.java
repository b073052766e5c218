package objects;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A group of ingredients of a product; multiselect allows more than one checked ingredient,
 * required needs at least one, basic marks the product's basic ingredients.
 */
public class IngredientsCategory implements Serializable {
    private static final long serialVersionUID = 1L;

    private int id;
    private ArrayList<Ingredient> ingredients;
    private String title;
    /**
     * When false, at most one ingredient of the group may be checked.
     */
    private boolean multiselect;
    private boolean required;
    private boolean basic;

    /**
     * The list is kept by reference. When it is empty and required is true, the group can never be
     * satisfied.
     */
    public IngredientsCategory(int id, ArrayList<Ingredient> ingredients, String title,
                               boolean multiselect, boolean required, boolean basic) {
        this.id = id;
        this.ingredients = ingredients;
        this.title = title;
        this.multiselect = multiselect;
        this.required = required;
        this.basic = basic;
    }

    public int getId() {
        return id;
    }

    public ArrayList<Ingredient> getIngredients() {
        return ingredients;
    }

    public String getTitle() {
        return title;
    }

    public boolean isMultiselect() {
        return multiselect;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isBasic() {
        return basic;
    }
}
