/*
 * Robolectric unit tests for the activity-result pieces. They parcel ActivityResult and
 * IntentSenderRequest through their creators and check toString. They also follow how
 * ResultLifecycleObserver moves a key's callback and pending results into and out of
 * ResultRegistry across lifecycle events.
 */
package activityresult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Binder;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.activity.result.ActivityResultCallback;
import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityResultPiecesTest {

    private static <T> T roundTrip(Parcelable value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so reading from there would return only
        // defaults; the rewind is needed.
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    @Test
    public void resultsAndRequestsSurviveAParcel() {
        ActivityResult ok = roundTrip(new ActivityResult(new Intent("done"), Activity.RESULT_OK), ActivityResult.CREATOR);
        assertEquals(Activity.RESULT_OK, ok.resultCode);
        assertEquals("done", ok.data.getAction());
        // A null Intent must come back as null, not as an empty Intent.
        ActivityResult empty = roundTrip(new ActivityResult(null, 7), ActivityResult.CREATOR);
        assertNull(empty.data);
        // Codes -1 and 0 print as RESULT_OK and RESULT_CANCELED; any other code, such as 7, prints
        // as its number.
        assertEquals("ActivityResult{resultCode=RESULT_OK, data=null}", new ActivityResult(null, -1).toString());
        assertEquals("ActivityResult{resultCode=RESULT_CANCELED, data=null}", new ActivityResult(null, 0).toString());
        assertEquals("ActivityResult{resultCode=7, data=null}", empty.toString());

        IntentSender sender = new IntentSender(new Binder());
        // The two ints differ, so a swap between flagsMask and flagsValues cannot go unnoticed.
        IntentSenderRequest request = roundTrip(new IntentSenderRequest(sender, null, 3, 1), IntentSenderRequest.CREATOR);
        assertEquals(sender, request.intentSender);
        assertNull(request.fillInIntent);
        assertEquals(3, request.flagsMask);
        assertEquals(1, request.flagsValues);
        assertEquals(2, IntentSenderRequest.CREATOR.newArray(2).length);
    }

    @Test
    public void observerRegistersWhileStartedAndDeliversPendingResultsOnce() {
        ResultRegistry registry = new ResultRegistry();
        List<Object> received = new ArrayList<>();
        ActivityResultCallback<Object> callback = received::add;
        // One parsed and one parcelled result wait under the same key before any callback is
        // registered.
        registry.parsedPendingResults.put("key", "parsed");
        registry.pendingResults.putParcelable("key", new ActivityResult(new Intent("back"), Activity.RESULT_OK));
        ResultLifecycleObserver observer = new ResultLifecycleObserver(registry, "key", callback, new OpenSettingsContract(4));

        // ON_START registers the callback and hands over both pending results: the already parsed
        // one first, then the parcelled one after the contract's parseResult.
        observer.onStateChanged(null, Lifecycle.Event.ON_START);
        assertEquals(callback, registry.keyToCallback.get("key").callback);
        assertEquals(2, received.size());
        assertEquals("parsed", received.get(0));
        ActivityResult parsed = (ActivityResult) received.get(1);
        assertEquals(Activity.RESULT_OK, parsed.resultCode);
        assertEquals("back", parsed.data.getAction());

        // ON_STOP removes the callback but keeps the key alive, so a result stored in the meantime
        // arrives on the next ON_START, making three.
        observer.onStateChanged(null, Lifecycle.Event.ON_STOP);
        assertFalse(registry.keyToCallback.containsKey("key"));
        registry.parsedPendingResults.put("key", "later");
        observer.onStateChanged(null, Lifecycle.Event.ON_START);
        assertEquals(3, received.size());

        observer.onStateChanged(null, Lifecycle.Event.ON_STOP);
        registry.parsedPendingResults.put("key", "dropped");
        // ON_DESTROY unregisters the key, so a result stored after the last stop is dropped
        // instead of delivered.
        observer.onStateChanged(null, Lifecycle.Event.ON_DESTROY);
        assertTrue(registry.parsedPendingResults.isEmpty());

        registry.parsedPendingResults.put("other", "value");
        // RegistryUnregister clears the same entries for its own key, whichever contract it was
        // built with.
        new RegistryUnregister(registry, "other", new OpenSettingsContract(5)).unregister();
        assertTrue(registry.parsedPendingResults.isEmpty());
    }
}
