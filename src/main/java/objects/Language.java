/*
 * Holds one store language as a serializable pair of numeric id and display title, both fixed at
 * construction.
 */
package objects;

import java.io.Serializable;

/**
 * One store language from the start call.
 */
public class Language implements Serializable {
    private static final long serialVersionUID = 1L;

    private int langId;
    private String title;

    public Language(int langId, String title) {
        this.langId = langId;
        this.title = title;
    }

    public int getLangId() {
        return langId;
    }

    public String getTitle() {
        return title;
    }
}
