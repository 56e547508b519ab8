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
        new u2bc_2(parcel).ˋˋ(in);
        parcel.setDataPosition(0);
        Sample out = new u2bc_2(parcel).ᵢ();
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

class SampleParcelizer {
    static Sample read(VersionedParcel parcel) {
        Sample s = new Sample();
        s.number = parcel.ٴ(0, 1);
        s.text = parcel.ᵔ(null, 2);
        s.flag = parcel.ˉ(false, 3);
        s.bytes = parcel.ˋ(null, 4);
        s.chars = parcel.ˏ(null, 5);
        s.parcelable = parcel.ᴵ(null, 6);
        s.child = parcel.ⁱ(null, 7);
        s.absent = parcel.ٴ(-5, 8);
        return s;
    }

    static void write(Sample s, VersionedParcel parcel) {
        parcel.ﹶ(false, false);
        parcel.ʿʿ(s.number, 1);
        parcel.ˉˉ(s.text, 2);
        parcel.ﾞﾞ(s.flag, 3);
        parcel.ᴵᴵ(s.bytes, 4);
        parcel.ʽʽ(s.chars, 5);
        parcel.ــ(s.parcelable, 6);
        parcel.ˊˊ(s.child, 7);
    }
}
