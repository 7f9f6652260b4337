/*
 * Recreates an ActivityResult or an IntentSenderRequest from a parcel, depending on id, and makes
 * arrays of the matching type.
 */
package activityresult;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The CREATOR of ActivityResult (id 27) and of IntentSenderRequest (id 28).
 */
public final class ParcelableCreator implements Parcelable.Creator {
  public final int id;

  public ParcelableCreator(int id) {
    this.id = id;
  }

  @Override
  public Object createFromParcel(Parcel in) {
    // Any id other than 27 is read as an IntentSenderRequest.
    if (id == 27) {
      return new ActivityResult(in);
    }
    // The same order in which IntentSenderRequest.writeToParcel writes the fields.
    IntentSender intentSender = in.readParcelable(IntentSender.class.getClassLoader());
    Intent fillInIntent = in.readParcelable(Intent.class.getClassLoader());
    // Java evaluates arguments left to right, so the first int read becomes flagsMask and the
    // second flagsValues; the round trip in the tests checks this with 3 and 1.
    return new IntentSenderRequest(intentSender, fillInIntent, in.readInt(), in.readInt());
  }

  @Override
  public Object[] newArray(int size) {
    return id == 27 ? new ActivityResult[size] : new IntentSenderRequest[size];
  }
}
