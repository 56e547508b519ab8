/*
 * Adapts the VersionedParcel field protocol to one android Parcel. When writing, setOutputField
 * closes the previous field and writes a header made of a zero size placeholder and the field id.
 * It remembers that header's position in mPositionLookup, and closeField later goes back and
 * overwrites the placeholder with the field's byte length, header included. When reading,
 * readField walks these headers from mNextRead, jumping by each size, until it reaches or passes
 * the wanted id, leaving the Parcel at that field's value. createSubParcel shares the same Parcel
 * and method caches and bounds a nested reader by the end of the current field.
 */
package androidx.versionedparcelable;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import java.lang.reflect.Method;

import androidx.collection.ArrayMap;

class VersionedParcelParcel extends VersionedParcel {

    /**
     * Maps a field id to the Parcel position of its header; setOutputField fills it and closeField
     * reads it back.
     */
    private final SparseIntArray mPositionLookup = new SparseIntArray();

    private final Parcel mParcel;

    /**
     * Id of the field currently open for writing; -1 means none, so closeField does nothing.
     */
    private int mCurrentField = -1;
    /**
     * Parcel position of the next field header to scan; it starts at mOffset and moves on by each
     * header's size.
     */
    private int mNextRead = 0;
    private final int mOffset;
    private final int mEnd;
    /**
     * Id from the header last read by readField; it stays -1 until one is read.
     */
    private int mFieldId = -1;
    private final String mPrefix;

    /**
     * Reads from the Parcel's current position up to its data size, with fresh caches and no
     * prefix.
     */
    VersionedParcelParcel(Parcel parcel) {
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
    private VersionedParcelParcel(
            Parcel parcel,
            int dataStart,
            int dataSize,
            String prefix,
            ArrayMap<String, Method> readCache,
            ArrayMap<String, Method> writeCache,
            ArrayMap<String, Class> parcelizerCache) {
        super(readCache, writeCache, parcelizerCache);
        mParcel = parcel;

        // Save the start of the data and the position where the data ends
        mOffset = dataStart;
        // Used as an end position: reading stops once mNextRead reaches it.
        mEnd = dataSize;
        mNextRead = mOffset;

        mPrefix = prefix;
    }

    @Override
    public void closeField() {
        int i = mCurrentField;
        if (i >= 0) {
            // Example: a header put at 100 followed by one int leaves the Parcel at 112, so 12 is
            // written at 100 and the position is restored to 112. The size counts the 8-byte
            // header, which is what readField adds to mNextRead.
            int currentSize = mPositionLookup.get(i);
            int currentPosition = mParcel.dataPosition();
            mParcel.setDataPosition(currentSize);
            mParcel.writeInt(currentPosition - currentSize);
            mParcel.setDataPosition(currentPosition);
        }
    }

    @Override
    protected void writeCharSequence(CharSequence cs) {
        TextUtils.writeToParcel(cs, mParcel, 0);
    }

    @Override
    protected VersionedParcel createSubParcel() {
        // The nested reader ends where the current field ends (mNextRead), or at this reader's end
        // if no field has been read yet.
        return new VersionedParcelParcel(
                mParcel,
                mParcel.dataPosition(),
                mNextRead == mOffset ? mEnd : mNextRead,
                mPrefix + "  ",
                mReadCache,
                mWriteCache,
                mParcelizerCache);
    }

    @Override
    public void writeInt(int val) {
        mParcel.writeInt(val);
    }

    @Override
    public void writeParcelable(Parcelable p) {
        mParcel.writeParcelable(p, 0);
    }

    @Override
    public void writeString(String val) {
        mParcel.writeString(val);
    }

    @Override
    public void writeBoolean(boolean val) {
        mParcel.writeInt(val ? 1 : 0);
    }

    @Override
    public boolean readBoolean() {
        return mParcel.readInt() != 0;
    }

    @Override
    public void writeByteArray(byte[] b) {
        // A length of -1 encodes null; readByteArray returns null for any negative length.
        if (b == null) {
            mParcel.writeInt(-1);
        } else {
            mParcel.writeInt(b.length);
            mParcel.writeByteArray(b);
        }
    }

    @Override
    public byte[] readByteArray() {
        int len = mParcel.readInt();
        if (len < 0) {
            return null;
        } else {
            byte[] b = new byte[len];
            mParcel.readByteArray(b);
            return b;
        }
    }

    @Override
    protected CharSequence readCharSequence() {
        return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(mParcel);
    }

    @Override
    public boolean readField(int fieldId) {
        while (mNextRead < mEnd) {
            if (mFieldId == fieldId) {
                return true;
            } else if (String.valueOf(mFieldId).compareTo(String.valueOf(fieldId)) > 0) {
                // The fields should be sorted so that we can effectively scan sequentially; break if
                // we are passed the field we want.
                return false;
            } else {
                // Seeking to mNextRead skips whatever part of the previous field's value was left
                // unread.
                mParcel.setDataPosition(mNextRead);
                int size = mParcel.readInt();
                mFieldId = mParcel.readInt();
                mNextRead += size;
            }
        }
        return mFieldId == fieldId;
    }

    @Override
    public int readInt() {
        return mParcel.readInt();
    }

    @Override
    public <T extends Parcelable> T readParcelable() {
        return mParcel.readParcelable(VersionedParcelParcel.class.getClassLoader());
    }

    @Override
    public String readString() {
        return mParcel.readString();
    }

    @Override
    public void setOutputField(int fieldId) {
        closeField();
        mCurrentField = fieldId;
        // The header position is taken before the placeholder is written, and the next closeField
        // overwrites that zero.
        mPositionLookup.put(mCurrentField, mParcel.dataPosition());
        writeInt(0);
        writeInt(fieldId);
    }
}
