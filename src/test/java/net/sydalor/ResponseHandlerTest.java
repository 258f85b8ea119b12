/*
 * Checks the SDK's signing rule and ResponseHandler's signature check, then the JSON envelope
 * handling behind ServerApi.mfSwitch against a local SdkServer. Every callback of the recording
 * handler appends one string to calls, so each test compares outcomes in order. The envelope test
 * waits on the main looper for each switch before starting the next.
 */
package net.sydalor;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dropbox.mfsdk.request.RemoteRequestUrl;
import com.dropbox.mfsdk.utils.Crypto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.api.AppConfig;
import app.api.ServerApi;
import app.model.UserInfo;
import sdkserver.SdkServer;
import testsupport.Sdk;

/** Crypto's signing rule, ResponseHandler's check of a signed answer and JsonResponseListener's envelope. */
@RunWith(RobolectricTestRunner.class)
public class ResponseHandlerTest {
    private final List<String> calls = new ArrayList<>();

    /**
     * Lower-case hex md5 padded to 32 digits, the form Crypto.sign returns.
     */
    private static String md5(String s) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
    }

    private ResponseHandler<UserInfo> recording() {
        return new ResponseHandler<UserInfo>() {
            @Override
            public void onSuccess(UserInfo user) {
                calls.add("ok " + user.getUser_type());
            }

            @Override
            public void onFailed(int code, String message) {
                calls.add(code + " " + message);
            }
        };
    }

    @Test
    public void signJoinsTheSortedValuesWithTheKeyAndATamperedFieldFailsWithMinus11() throws Exception {
        Map<String, Object> data = new HashMap<>();
        data.put("user_type", "d1");
        data.put("new", 1);
        data.put("email", null);
        data.put("$change", "x");
        String key = System.getenv("MFSDK_SIGN_KEY");
        // Sorted keys are $change, email, new, user_type; $change is left out and null is written
        // as null, giving null1d1 with the key appended.
        assertEquals(md5("null1d1" + key), Crypto.sign(data));
        // email is removed so that the JSON string, which fastjson writes without null fields,
        // carries exactly the signed fields.
        data.remove("email");
        // signature is added only after signing, so it is not one of the signed values.
        data.put("signature", Crypto.sign(new HashMap<>(data)));
        ResponseHandler<UserInfo> handler = recording();
        handler.onSuccess(JSON.toJSONString(data));
        JSONObject tampered = new JSONObject(data);
        // Changing new after signing fails with -11, and so does a message without signature.
        tampered.put("new", 0);
        handler.onSuccess(tampered.toJSONString());
        tampered.remove("signature");
        handler.onSuccess(tampered.toJSONString());
        assertEquals(List.of("ok d1", "-11 signature error", "-11 signature error"), calls);
    }

    /**
     * Starts a switch and waits until the handler has recorded one more outcome.
     */
    private void switchTo(String platform, String account, String password) {
        int before = calls.size();
        ServerApi.mfSwitch(platform, account, password, "", "", recording());
        Sdk.waitFor(() -> calls.size() > before);
    }

    @Test
    public void theEnvelopeGoesOnWhenSuccessAndFailsWithTheMessageCodeOtherwise() {
        Sdk.reset();
        SdkServer server = Sdk.startServer();
        try {
            AppConfig.appId = "1001";
            AppConfig.deviceId = "device-1";
            // In order: a valid switch succeeds, a wrong password fails with the server's code and
            // message, and a host pointed at an unknown path ends with -99.
            switchTo("Google", "g-1", "");
            switchTo("MBean", "nobody", "secret1");
            RemoteRequestUrl.setHOST(server.url() + "/missing");
            switchTo("Google", "g-1", "");
        } finally {
            server.stop();
        }
        assertEquals("ok Google", calls.get(0));
        assertEquals(SdkServer.WRONG_PASSWORD + " Account or password is incorrect", calls.get(1));
        assertEquals("-99", calls.get(2).split(" ")[0]);
    }
}
