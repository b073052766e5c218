/*
 * Static helpers for connectivity, storing objects in files, MD5 hex digests, HTTP calls, toasts,
 * dp conversion and per-substore Viva credentials. getQuery turns a NameValuePair list into a JSON
 * body. getJson2 encrypts that body with a key derived by header() and sends it as a query
 * parameter, while vivaPost and vivaCancel send it as a POST or DELETE body with Basic
 * authentication. The network helpers catch every exception and return whatever text was read, so
 * an empty string means failure to their callers.
 */
package utilities;

import activities.Main;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.quick.and.easy.demo.R;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import objects.AES256Cipher;
import objects.VivaDetails;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class Tools {

    /**
     * A single shared toast, so each showToast call cancels the previous one instead of queueing
     * behind it.
     */
    private static Toast toast;

    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = Objects.requireNonNull(connectivityManager).getActiveNetworkInfo();
        NetworkInfo mobNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // Counts as online if the active network is connected, or else if the mobile network
        // reports connected. A missing connectivity service throws NullPointerException from
        // requireNonNull.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected() || (mobNetInfo != null && mobNetInfo.isConnected());
    }

    /**
     * Derives the key that getJson2 passes to AES_Encode. For each character of part1 to part8,
     * the MD5 of its shifted character code is appended. The whole chain is then hashed again, and
     * the even-indexed hex digits of that hash are kept.
     */
    private static String header() {

        String secretPass = part1() + part2() + part3() + part4() + part5() + part6() + part7() + part8();

        StringBuilder passPart1 = new StringBuilder();
        for (int i = 0; i < secretPass.length(); i++) {
            int temp;
            // For example, a character with code 65 becomes 67 at index 0 and adds md5("67"). At
            // index 1 it becomes 63.
            if (i % 2 == 0) {
                temp = (int) secretPass.charAt(i) + 2;
            } else {
                temp = (int) secretPass.charAt(i) - 2;
            }
            passPart1.append(md5(String.valueOf(temp)));
        }
        String md5 = md5(passPart1.toString());

        StringBuilder passPart2 = new StringBuilder();

        try {
            // md5 gives 32 hex digits, so keeping indices 0, 2 and so on up to 30 leaves a
            // 16-character key. If MD5 is unavailable, md5 is empty and so is the key.
            for (int i = 0; i < md5.length(); i++) {
                if (i % 2 == 0) {
                    passPart2.append(md5.charAt(i));
                }
            }

            return passPart2.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * Overwrites the private app file using Java serialization, so the whole object graph must be
     * Serializable. Failures are only printed.
     */
    public static void saveObj(Object objectToSave, Context context, String fileName) {
        try {
            FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(objectToSave);
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns a plain Object, not null, when the file is missing or unreadable. A caller that
     * casts the result then gets a ClassCastException.
     */
    public static Object loadObj(Context context, String fileName) {
        Object loadedObject = new Object();
        try {
            FileInputStream fis = context.openFileInput(fileName);
            ObjectInputStream is = new ObjectInputStream(fis);
            loadedObject = is.readObject();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();

        }
        return loadedObject;
    }

    public static String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            // The bytes come from the platform default charset, so non-ASCII input can hash
            // differently across devices.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // The mask stops a negative byte from sign-extending, so -1 gives "ff". The
                // padding turns 0x0a into "0a", which makes the result 32 lowercase hex digits.
                StringBuilder h = new StringBuilder(
                        Integer.toHexString(0xFF & aMessageDigest));
                while (h.length() < 2)
                    h.insert(0, "0");
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Every value is put as a string, and a repeated name keeps its last value. For example,
     * Amount=100 and CreditCard=abc give a body with "Amount":"100" and
     * "CreditCard":{"Token":"abc"}.
     */
    private static String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        result.append("{");
        JSONObject jsonObject = new JSONObject();
        int count = 0;
        for (NameValuePair pair : params) {
            count++;
            result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));

            if (params.size() == count) {
                result.append(",");
            }
        }

        try {

            for (NameValuePair pair : params) {
                if(pair.getName().equals("CreditCard")){
                    String token = pair.getValue();
                    JSONObject jsonTokenObj = new JSONObject();
                    jsonTokenObj.put("Token",token);
                    jsonObject.put(pair.getName(), jsonTokenObj);
                } else {
                    jsonObject.put(pair.getName(), pair.getValue());
                }
            }

        } catch(Exception e){
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Sends the encrypted JSON as the data parameter of a GET with 15-second timeouts. "data=" is
     * appended directly, so the address must already end with its separator.
     */
    public static String getJson2(String address, List<NameValuePair> nameValuePairs) {
        StringBuilder stringBuilder = new StringBuilder();

        try {
            String Params = AES256Cipher.AES_Encode(getQuery(nameValuePairs), header());
            URL obj = new URL(address + "data=" + Params);
            HttpURLConnection client = (HttpURLConnection) obj.openConnection();
            client.setReadTimeout(15000);
            client.setConnectTimeout(15000);

            client.setRequestMethod("GET");
            client.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            client.setDoInput(true);
            client.setDoOutput(true);
            client.setRequestProperty("charset", "utf-8");
            client.setUseCaches(false);

            client.connect();

            InputStream inputStream = client.getInputStream();

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            // Response lines are joined with their line breaks dropped.
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
            bufferedReader.close();
            client.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }


    public static void logResult(String result, String log) {
        // The loop runs from 0 to length/1000 inclusive. For length 2500 it logs 0–1000, 1000–2000
        // and 2000–2500, while a length of exactly 2000 ends with an empty slice.
        for (int i = 0; i <= result.length() / 1000; i++) {
            int start = i * 1000;
            int end = (i + 1) * 1000;
            end = end > result.length() ? result.length() : end;
            Log.v(log, result.substring(start, end));
        }

    }

    /**
     * POSTs the getQuery JSON with HTTP Basic authentication built from merchantId and apiKey. The
     * read timeout is 10 seconds and the connect timeout 15.
     */
    public static String vivaPost(String address, List<NameValuePair> nameValuePairs, String merchantId, String apiKey) {
        StringBuilder stringBuilder = new StringBuilder();

        try {
            URL obj = new URL(address);
            HttpURLConnection client = (HttpURLConnection) obj.openConnection();

            String keys = merchantId + ":" + apiKey;

            // NO_WRAP, because a trailing newline is not allowed in a header value.
            client.setRequestProperty("Authorization", "Basic " + new String(Base64.encode(keys.getBytes(), Base64.NO_WRAP)));

            client.setReadTimeout(10000);
            client.setConnectTimeout(15000);

            client.setRequestMethod("POST");
            client.setRequestProperty("Content-Type", "application/json");

            client.setDoInput(true);
            client.setDoOutput(true);
            client.setRequestProperty("charset", "utf-8");
            client.setUseCaches(false);

            // getOutputStream opens the connection, so the body is written before the status is
            // read.
            OutputStream outputStream = client.getOutputStream();
            OutputStreamWriter writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
            writer.write(getQuery(nameValuePairs));
            writer.flush();
            writer.close();
            outputStream.close();

            client.connect();

            // For a status other than 200, the error body is printed first. For 4xx and 5xx,
            // getInputStream then throws, the catch ends the call and the result is empty. A null
            // error stream also ends up in the catch.
            if (client.getResponseCode() != HttpURLConnection.HTTP_OK) {
                BufferedReader errReader = new BufferedReader(new InputStreamReader(client.getErrorStream()));
                String errLine;
                while ((errLine = errReader.readLine()) != null) {
                    System.out.println("ERROR: " + errLine);
                }
                errReader.close();

            }

            InputStream inputStream = client.getInputStream();

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
            bufferedReader.close();
            client.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (stringBuilder.toString());
    }


    /**
     * Matches vivaPost apart from the DELETE method, with the same JSON body, authentication,
     * status handling and empty result on failure.
     */
    public static String vivaCancel(String address, List<NameValuePair> nameValuePairs, String merchantId, String apiKey) {
        StringBuilder stringBuilder = new StringBuilder();

        try {
            URL obj = new URL(address);
            HttpURLConnection client = (HttpURLConnection) obj.openConnection();

            String keys = merchantId + ":" + apiKey;

            client.setRequestProperty("Authorization", "Basic " + new String(Base64.encode(keys.getBytes(), Base64.NO_WRAP)));

            client.setReadTimeout(10000);
            client.setConnectTimeout(15000);

            client.setRequestMethod("DELETE");
            client.setRequestProperty("Content-Type", "application/json");

            client.setDoInput(true);
            client.setDoOutput(true);
            client.setRequestProperty("charset", "utf-8");
            client.setUseCaches(false);

            OutputStream outputStream = client.getOutputStream();
            OutputStreamWriter writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
            writer.write(getQuery(nameValuePairs));
            writer.flush();
            writer.close();
            outputStream.close();

            client.connect();

            if (client.getResponseCode() != HttpURLConnection.HTTP_OK) {
                BufferedReader errReader = new BufferedReader(new InputStreamReader(client.getErrorStream()));
                String errLine;
                while ((errLine = errReader.readLine()) != null) {
                    System.out.println("ERROR: " + errLine);
                }
                errReader.close();

            }

            InputStream inputStream = client.getInputStream();

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
            bufferedReader.close();
            client.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (stringBuilder.toString());
    }

    public static boolean checkGooglePlayServiceAvailability(Context context, int requestCode) {
        int playServiceStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        // Returns true only when Play services report SUCCESS. For any other status, context must
        // be the Main activity, because it is cast for the error dialog.
        if (playServiceStatus == ConnectionResult.SUCCESS) {
            return true;
        } else {
            GooglePlayServicesUtil.getErrorDialog(playServiceStatus, (Main) context, 1);
        }
        return false;
    }

    public static void showToast(Activity activity, String text) {

        // Cancelling first keeps rapid calls from stacking toasts.
        if (toast != null) {
            toast.cancel();
        }

        toast = Toast.makeText(activity, text, Toast.LENGTH_SHORT);
        // The default toast view has to be a LinearLayout whose first child is the TextView, or
        // these casts throw. From Android 11 (target SDK 30) a text toast has no view.
        LinearLayout toastLayout = (LinearLayout) toast.getView();
        if (toastLayout != null && toastLayout.getChildCount() > 0) {
            TextView toastText = (TextView) toastLayout.getChildAt(0);
            toastText.setGravity(Gravity.CENTER_HORIZONTAL);
        }

        toast.show();
    }

    public static int dpToPx(int dp) {
        // Uses the system display density and truncates toward zero. For example, 10 dp at density
        // 2.75 gives 27 px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Starts from the shared credentials and, when the flag string is exactly "true", replaces
     * them with resources that carry the substore suffix, for example viva_api_key_3 for substore
     * 3. A missing name makes getIdentifier return 0 and getString throw. The catch then keeps
     * whatever values were already assigned.
     */
    public static VivaDetails returnVivaDetails(Context context, int substore_id) {
        String merchantId = context.getString(R.string.viva_merchant_id);
        String apiKey = context.getString(R.string.viva_api_key);
        String publicKey = context.getString(R.string.viva_public_key);

        if (context.getString(R.string.different_viva_per_substore).equals("true")) {
            try {
                merchantId = context.getString(context.getResources().getIdentifier("viva_merchant_id_" + substore_id, "string", context.getPackageName()));
                apiKey = context.getString(context.getResources().getIdentifier("viva_api_key_" + substore_id, "string", context.getPackageName()));
                publicKey = context.getString(context.getResources().getIdentifier("viva_public_key_" + substore_id, "string", context.getPackageName()));
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }

        return new VivaDetails(merchantId, apiKey, publicKey);
    }

    public static boolean supportsOnlinePayments(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("store_prefs", Context.MODE_PRIVATE);
        String substoreId = "" + sharedPreferences.getInt("substore_id", 0);
        Set<String> substoresWithViva = sharedPreferences.getStringSet(context.getString(R.string.stores_with_viva), new HashSet<>());

        // True only when the project id resource is not "unavailable" and the stored set holds
        // "substore_" plus the current id. With no stored id, the default 0 checks "substore_0".
        return !context.getString(R.string.pay_smartup_project_id).equals("unavailable") && substoresWithViva.contains("substore_" + substoreId);
    }


    /**
     * The parts are joined by header() in the order 1 to 8, not in the order they are declared
     * here.
     */
    public static String part1() {
        return "KEY_PART_1";
    }

    public static String part6() {
        return "KEY_PART_6";
    }

    public static String part7() {
        return "KEY_PART_7";
    }

    public static String part2() {
        return "KEY_PART_2";
    }

    private static String part3() {
        return "KEY_PART_3";
    }

    private static String part8() {
        return "KEY_PART_8";
    }

    private static String part4() {
        return "KEY_PART_4";
    }

    private static String part5() {
        return "KEY_PART_5";
    }



}
