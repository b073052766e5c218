package objects;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AES256CipherTest {

    /** The wire form the backend (and the stand-in server) decodes: AES-CBC, zero IV, Base64 on one line. */
    @Test
    public void encodesRequestsInTheBackendsWireForm() throws Exception {
        // Fixed input and key must give exactly this text; any change to the cipher setup or
        // Base64 flags breaks the backend's decoding.
        assertEquals("RsZ1bTD9dcPdy/ZQH2mePG3IslF3FpGjW/HEc7G9TIA=", AES256Cipher.AES_Encode("{\"action\":\"terms_en\"}", "65afa6cdd6c41eb6"));
    }
}
