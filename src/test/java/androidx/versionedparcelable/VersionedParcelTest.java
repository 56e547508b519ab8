/*
 * Checks that objects survive a write and a read through VersionedParcelParcel over one Parcel.
 * SampleParcelizer writes Sample field by field, including a nested Sample, and a fresh reader
 * then reads it back from position 0. Fields never written, null values and a null object come
 * back as the defaults or nulls that the reader asks for.
 */
package androidx.versionedparcelable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionedParcelTest {

    private static Sample roundTrip(Sample in) {
        Parcel parcel = Parcel.obtain();
        new VersionedParcelParcel(parcel).writeVersionedParcelable(in);
        // Writing left the position at the end, and the reader starts at the current position, so
        // the Parcel is rewound first.
        parcel.setDataPosition(0);
        Sample out = new VersionedParcelParcel(parcel).readVersionedParcelable();
        // recycle returns the Parcel to the pool once it has been read.
        parcel.recycle();
        return out;
    }

    @Test
    public void objectsComeBackFieldByFieldWithDefaultsAndNulls() {
        Sample in = new Sample();
        in.number = 42;
        in.text = "text";
        in.flag = true;
        in.bytes = new byte[] {1, 2, 3};
        in.chars = "chars";
        Bundle bundle = new Bundle();
        bundle.putString("k", "v");
        in.parcelable = bundle;
        // The child leaves bytes and child unset; these are checked as nulls below.
        in.child = new Sample();
        in.child.number = 7;
        in.child.text = "child";

        Sample out = roundTrip(in);
        assertEquals(42, out.number);
        assertEquals("text", out.text);
        assertTrue(out.flag);
        assertArrayEquals(new byte[] {1, 2, 3}, out.bytes);
        assertEquals("chars", out.chars.toString());
        assertEquals("v", ((Bundle) out.parcelable).getString("k"));
        assertEquals(7, out.child.number);
        assertEquals("child", out.child.text);
        assertNull(out.child.bytes);
        assertNull(out.child.child);
        assertEquals(-5, out.absent); // never written: the default
        assertEquals(-5, out.child.absent);
    }

    @Test
    public void emptyObjectsKeepTheirDefaults() {
        Sample out = roundTrip(new Sample());
        assertEquals(0, out.number);
        assertNull(out.text);
        assertNull(out.bytes);
        assertNull(out.child);
        // A null object round-trips to null.
        assertNull(roundTrip(null));
    }
}

/** A VersionedParcelable as the annotation processor would make it, with its Parcelizer below. */
class Sample implements VersionedParcelable {
    int number;
    String text;
    boolean flag;
    byte[] bytes;
    CharSequence chars;
    android.os.Parcelable parcelable;
    Sample child;
    int absent;
}

/**
 * Reads and writes use the same ids in ascending order, since readField scans forward through the
 * headers. Id 8 is read but never written, so absent gets the default -5.
 */
class SampleParcelizer {
    static Sample read(VersionedParcel parcel) {
        Sample s = new Sample();
        s.number = parcel.readInt(0, 1);
        s.text = parcel.readString(null, 2);
        s.flag = parcel.readBoolean(false, 3);
        s.bytes = parcel.readByteArray(null, 4);
        s.chars = parcel.readCharSequence(null, 5);
        s.parcelable = parcel.readParcelable(null, 6);
        s.child = parcel.readVersionedParcelable(null, 7);
        s.absent = parcel.readInt(-5, 8);
        return s;
    }

    static void write(Sample s, VersionedParcel parcel) {
        parcel.setSerializationFlags(false, false);
        parcel.writeInt(s.number, 1);
        parcel.writeString(s.text, 2);
        parcel.writeBoolean(s.flag, 3);
        parcel.writeByteArray(s.bytes, 4);
        parcel.writeCharSequence(s.chars, 5);
        parcel.writeParcelable(s.parcelable, 6);
        // The child is written as a nested object under field 7.
        parcel.writeVersionedParcelable(s.child, 7);
    }
}
