/*
 * Implements the SDK's IMFListener for tests by turning every callback into one line in calls, in
 * arrival order, while purchases also keeps each Purchase object. find lets a test wait for or
 * inspect one callback by prefix, such as a task's success.
 */
package testsupport;

import com.android.billingclient.api.Purchase;
import com.dropbox.mfsdk.myinterface.IMFListener;

import java.util.ArrayList;
import java.util.List;

/** The game's listener in the tests: keeps every call as "onSuccess 1 {...}", "onFailed 1 201 ...". */
public class Recorder implements IMFListener {
    public final List<String> calls = new ArrayList<>();
    public final List<Purchase> purchases = new ArrayList<>();

    @Override
    public void onSuccess(int taskId, String data) {
        calls.add("onSuccess " + taskId + " " + data);
    }

    @Override
    public void onFailed(int taskId, int code, String message) {
        calls.add("onFailed " + taskId + " " + code + " " + message);
    }

    @Override
    public void onQuit(int code, String message) {
        calls.add("onQuit " + code + " " + message);
    }

    @Override
    public void onPurchasesUpdate(Purchase purchase) {
        purchases.add(purchase);
        // Only the first product is named; a purchase with no products would throw here.
        calls.add("onPurchasesUpdate " + purchase.getProducts().get(0));
    }

    /** The first call that starts with the prefix, or null. */
    public String find(String prefix) {
        // Scans from the start, so with duplicates the earliest matching call wins.
        for (String call : calls) {
            if (call.startsWith(prefix)) {
                return call;
            }
        }
        return null;
    }
}
