package objects;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * The result of the start call: languages, substores and store, and for hotels (business type 1)
 * the generated user's credentials.
 */
public class StartObject implements Serializable {
    /**
     * Fixed so the cached start data still loads after compatible changes.
     */
    private static final long serialVersionUID = 1L;

    private LinkedList<Language> lng;
    private LinkedList<SubStore> subStores;
    private Store store;
    /**
     * userName and password have no getters here; they are only kept with the saved data.
     */
    private String userName;
    private String password;
    private List<String> substoresWithViva;

    public StartObject(LinkedList<Language> lng, LinkedList<SubStore> subStores, Store store) {
        this.lng = lng;
        this.subStores = subStores;
        this.store = store;
    }

    /**
     * Used for hotels; the three-argument constructor leaves userName and password null.
     */
    public StartObject(LinkedList<Language> lng, LinkedList<SubStore> subStores, Store store,
                       String userName, String password) {
        this(lng, subStores, store);
        this.userName = userName;
        this.password = password;
    }

    public LinkedList<Language> getLng() {
        return lng;
    }

    public LinkedList<SubStore> getSubStores() {
        return subStores;
    }

    public Store getStore() {
        return store;
    }

    /**
     * Entries look like "substore_<id>"; null until setSubstoresWithViva is called.
     */
    public List<String> getSubstoresWithViva() {
        return substoresWithViva;
    }

    /**
     * The list is saved with this object, so it must be serializable (Gson gives an ArrayList).
     */
    public void setSubstoresWithViva(List<String> substoresWithViva) {
        this.substoresWithViva = substoresWithViva;
    }
}
