package models;

import java.util.List;

/**
 * Reply of PaySmartup GET substoresWithViva?projectId=...
 * JSON: {"substoreIds": ["substore_1", "substore_2"]}
 */
public class SubstoresWithVivaResponse {

    /**
     * Each entry carries the "substore_" prefix. Null when the key is missing.
     */
    private List<String> substoreIds;

    public List<String> getSubstoreIds() {
        return substoreIds;
    }
}
