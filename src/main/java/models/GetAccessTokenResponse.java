package models;

/**
 * Reply of PaySmartup GET getAccessToken?projectId=..&dev=..&substoreId=substore_<id>.
 * JSON: {"accessToken": "<Viva OAuth token>"}
 */
public class GetAccessTokenResponse {

    /**
     * The token passed on as MakeTransactionParams.accessToken.
     */
    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }
}
