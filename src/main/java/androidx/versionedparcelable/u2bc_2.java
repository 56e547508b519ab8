package androidx.versionedparcelable;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import java.lang.reflect.Method;

import androidx.collection.ArrayMap;

/**
 * Backs a VersionedParcel with an android.os.Parcel. Each field is laid out as [size int][field id
 * int][value]. The size counts from the size int itself, so the next field starts at start + size.
 * Example: an int field takes 4 + 4 + 4 = 12.
 */
class u2bc_2 extends VersionedParcel {

    /**
     * Maps each field id to the parcel position of its size slot, which is filled in when the
     * field is closed.
     */
    private final SparseIntArray ʾ = new SparseIntArray();

    private final Parcel ʿ;

    /**
     * Id of the field currently open for writing; -1 means none, so ʻ does nothing.
     */
    private int ˊ = -1;
    /**
     * Read cursor: the start of the next unread field. It begins at the data start.
     */
    private int ˋ = 0;
    private final int ˆ;
    private final int ˈ;
    /**
     * Id from the most recently read field header; -1 before any header has been read.
     */
    private int ˎ = -1;
    private final String ˉ;

    u2bc_2(Parcel parcel) {
        this(
                parcel,
                parcel.dataPosition(),
                parcel.dataSize(),
                "",
                new ArrayMap<String, Method>(),
                new ArrayMap<String, Method>(),
                new ArrayMap<String, Class>());
    }

    /**
     * Constructor for cloning a parcel
     */
    private u2bc_2(
            Parcel parcel,
            int dataStart,
            int dataSize,
            String prefix,
            ArrayMap<String, Method> readCache,
            ArrayMap<String, Method> writeCache,
            ArrayMap<String, Class> parcelizerCache) {
        super(readCache, writeCache, parcelizerCache);
        ʿ = parcel;

        // Save the start of the data and the position where the data ends
        ˆ = dataStart;
        // Used as an end position: reading stops once ˋ reaches it.
        ˈ = dataSize;
        ˋ = ˆ;

        ˉ = prefix;
    }

    @Override
    public void ʻ() {
        // Back-patches the size of the open field. Example: a field opened at 100 and written up
        // to 112 gets 12 at 100. The position is then restored so writing continues after the
        // field.
        int i = ˊ;
        if (i >= 0) {
            int currentSize = ʾ.get(i);
            int currentPosition = ʿ.dataPosition();
            ʿ.setDataPosition(currentSize);
            ʿ.writeInt(currentPosition - currentSize);
            ʿ.setDataPosition(currentPosition);
        }
    }

    @Override
    protected void ʻʻ(CharSequence cs) {
        TextUtils.writeToParcel(cs, ʿ, 0);
    }

    @Override
    protected VersionedParcel ʼ() {
        // A child's end bound is the parent's next-field position, which is the end of the field
        // just entered. Before any field has been read it falls back to the parent's bound. The
        // prefix grows by two spaces per level of nesting.
        return new u2bc_2(
                ʿ,
                ʿ.dataPosition(),
                ˋ == ˆ ? ˈ : ˋ,
                ˉ + "  ",
                ʻ,
                ʼ,
                ʽ);
    }

    @Override
    public void ʼʼ(int val) {
        ʿ.writeInt(val);
    }

    @Override
    public void ʾʾ(Parcelable p) {
        ʿ.writeParcelable(p, 0);
    }

    @Override
    public void ˆˆ(String val) {
        ʿ.writeString(val);
    }

    @Override
    public void ﾞ(boolean val) {
        ʿ.writeInt(val ? 1 : 0);
    }

    @Override
    public boolean ˈ() {
        return ʿ.readInt() != 0;
    }

    @Override
    public void ᐧᐧ(byte[] b) {
        // A length of -1 encodes null; ˊ returns null for any negative length.
        if (b == null) {
            ʿ.writeInt(-1);
        } else {
            ʿ.writeInt(b.length);
            ʿ.writeByteArray(b);
        }
    }

    @Override
    public byte[] ˊ() {
        int len = ʿ.readInt();
        if (len < 0) {
            return null;
        } else {
            byte[] b = new byte[len];
            ʿ.readByteArray(b);
            return b;
        }
    }

    @Override
    protected CharSequence ˎ() {
        return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(ʿ);
    }

    @Override
    public boolean ˑ(int fieldId) {
        // Fields are scanned forward only, so a field whose header is already behind the cursor is
        // not found. Ids are compared as decimal strings, so 10 comes before 9.
        while (ˋ < ˈ) {
            if (ˎ == fieldId) {
                return true;
            } else if (String.valueOf(ˎ).compareTo(String.valueOf(fieldId)) > 0) {
                // The fields should be sorted so that we can effectively scan sequentially; break if
                // we are passed the field we want.
                return false;
            } else {
                ʿ.setDataPosition(ˋ);
                int size = ʿ.readInt();
                ˎ = ʿ.readInt();
                ˋ += size;
            }
        }
        // Once the end bound is reached, the last header read decides.
        return ˎ == fieldId;
    }

    @Override
    public int ـ() {
        return ʿ.readInt();
    }

    @Override
    public <T extends Parcelable> T ᐧ() {
        return ʿ.readParcelable(u2bc_2.class.getClassLoader());
    }

    @Override
    public String ᵎ() {
        return ʿ.readString();
    }

    @Override
    public void ﹳ(int fieldId) {
        // Closes the previous field before opening this one; the 0 written here is a placeholder
        // for the size.
        ʻ();
        ˊ = fieldId;
        ʾ.put(ˊ, ʿ.dataPosition());
        ʼʼ(0);
        ʼʼ(fieldId);
    }
}
