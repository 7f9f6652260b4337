/*
 * Holds an activity's result code and optional Intent, and moves them through a Parcel.
 * writeToParcel writes the code, then a 0/1 marker for a null Intent, then the Intent itself. The
 * Parcel constructor reads them back in the same order, so the two must change together.
 */
package activityresult;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public final class ActivityResult implements Parcelable {

  public final int resultCode;
  public final Intent data;

  public ActivityResult(final Intent data, final int resultCode) {
    this.resultCode = resultCode;
    this.data = data;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public String toString() {
    return "ActivityResult{"
        + "resultCode="
        + (resultCode != -1 ? (resultCode != 0 ? String.valueOf(resultCode) : "RESULT_CANCELED") : "RESULT_OK")
        + ", data="
        + data
        + '}';
  }

  public static final Creator<ActivityResult> CREATOR = new ParcelableCreator(27);

  @Override
  public void writeToParcel(final Parcel dest, final int flags) {
    dest.writeInt(resultCode);
    dest.writeInt(data == null ? 0 : 1);
    if (data != null) {
      data.writeToParcel(dest, flags);
    }
  }

  public ActivityResult(final Parcel in) {
    resultCode = in.readInt();
    data = (in.readInt() == 0) ? null : Intent.CREATOR.createFromParcel(in);
  }

}
