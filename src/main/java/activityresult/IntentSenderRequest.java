/*
 * Carries an IntentSender with its fill-in Intent and the flag mask and values for launching it,
 * and writes all four to a Parcel.
 */
package activityresult;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

public final class IntentSenderRequest implements Parcelable {

  public final IntentSender intentSender;
  public final Intent fillInIntent;
  public final int flagsMask;
  public final int flagsValues;

  public IntentSenderRequest(IntentSender intentSender, Intent fillInIntent, int flagsMask, int flagsValues) {
    this.intentSender = intentSender;
    this.fillInIntent = fillInIntent;
    this.flagsMask = flagsMask;
    this.flagsValues = flagsValues;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<IntentSenderRequest> CREATOR = new ParcelableCreator(28);

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The write order is sender, fill-in Intent, mask, then values, and any reader of this Parcel
    // must follow it.
    dest.writeParcelable(intentSender, flags);
    dest.writeParcelable(fillInIntent, flags);
    dest.writeInt(flagsMask);
    dest.writeInt(flagsValues);
  }
}
