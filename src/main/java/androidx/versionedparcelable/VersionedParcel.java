package androidx.versionedparcelable;

import android.os.Parcelable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import androidx.collection.ArrayMap;

/**
 * Superclass for any parcel that supports versioned parcelable objects
 */
public abstract class VersionedParcel {
    /**
     * Read methods, cached by Parcelizer class name. Child parcels receive the same map, so each
     * lookup is done once per name.
     */
    protected final ArrayMap<String, Method> mReadCache;
    /**
     * Write methods, cached by the parcelable's class name rather than the Parcelizer's.
     */
    protected final ArrayMap<String, Method> mWriteCache;
    /**
     * Parcelizer classes, cached by the parcelable's class name.
     */
    protected final ArrayMap<String, Class> mParcelizerCache;

    public VersionedParcel(ArrayMap<String, Method> readCache,
                           ArrayMap<String, Method> writeCache,
                           ArrayMap<String, Class> parcelizerCache) {
        mReadCache = readCache;
        mWriteCache = writeCache;
        mParcelizerCache = parcelizerCache;
    }

    /**
     * Resolves <package>.<SimpleName>Parcelizer through the parcelable's own class loader, without
     * initializing it. Example: a.b.Foo maps to a.b.FooParcelizer; a nested Outer.Inner maps to
     * a.b.InnerParcelizer, because getSimpleName drops the outer name.
     */
    private Class findParcelClass(Class<? extends VersionedParcelable> parcelable) throws ClassNotFoundException {
        Class cls = mParcelizerCache.get(parcelable.getName());
        if (cls == null) {
            String name = String.format("%s.%sParcelizer", parcelable.getPackage().getName(),
                    parcelable.getSimpleName());
            cls = Class.forName(name, false, parcelable.getClassLoader());

            mParcelizerCache.put(parcelable.getName(), cls);
        }
        return cls;
    }

    // Return the read method of the named Parcelizer class.
    private Method getReadMethod(String name) throws ClassNotFoundException, NoSuchMethodException {
        Method result = mReadCache.get(name);
        if (result == null) {
            // the timestamp is taken but not used
            System.currentTimeMillis();

            // The name comes from the stream and is resolved through this class's loader, not the
            // loader of the type that wrote it.
            Class cls = Class.forName(name, true, VersionedParcel.class.getClassLoader());

            // Expects a static read(VersionedParcel); readFromParcel invokes it with a null
            // receiver.
            result = cls.getDeclaredMethod("read", VersionedParcel.class);
            mReadCache.put(name, result);
        }
        return result;
    }

    // Return the write method for the parcelable.
    // It is looked up on the Parcelizer class of the parcelable.
    private Method getWriteMethod(Class cls) throws ClassNotFoundException, NoSuchMethodException {
        Method result = mWriteCache.get(cls.getName());
        if (result == null) {
            Class klass = findParcelClass(cls);
            // the timestamp is taken but not used
            System.currentTimeMillis();

            // The first parameter must be the exact runtime class. A write declared for a
            // supertype is not found and gives NoSuchMethodException.
            result = klass.getDeclaredMethod("write", cls, VersionedParcel.class);
            mWriteCache.put(cls.getName(), result);
        }
        return result;
    }

    // Writes the name of the Parcelizer class of val
    private void writeVersionedParcelableCreator(VersionedParcelable val) {
        // The name written is the Parcelizer's, which readVersionedParcelable later passes to
        // getReadMethod. A missing Parcelizer is rethrown unchecked with the class name.
        Class klass;
        try {
            klass = findParcelClass(val.getClass());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(val.getClass().getSimpleName() + " does not have a Parcelizer", e);
        }
        writeString(klass.getName());
    }

    /**
     * Write a CharSequence into the parcelable as a field.
     */
    public void writeCharSequence(CharSequence cs, int fieldId) {
        // Every field is a header from setOutputField followed by the value; the writers below
        // repeat this pattern.
        setOutputField(fieldId);
        writeCharSequence(cs);
    }

    protected abstract void writeCharSequence(CharSequence cs);

    /**
     * Write a integer value into the parcelable as a field.
     */
    public void writeInt(int i, int fieldId) {
        setOutputField(fieldId);
        writeInt(i);
    }

    protected abstract void writeInt(int i);

    /**
     * Write a Parcelable value into the parcelable as a field.
     */
    public void writeParcelable(Parcelable p, int fieldId) {
        setOutputField(fieldId);
        writeParcelable(p);
    }

    protected abstract void writeParcelable(Parcelable p);

    /**
     * Write a string value into the parcelable as a field.
     */
    public void writeString(String s, int fieldId) {
        setOutputField(fieldId);
        writeString(s);
    }

    protected abstract void writeString(String s);

    /**
     * Write a boolean value into the parcelable as a field.
     */
    public void writeBoolean(boolean val, int fieldId) {
        setOutputField(fieldId);
        writeBoolean(val);
    }

    protected abstract void writeBoolean(boolean val);

    /**
     * Write an array of bytes into the parcelable as a field.
     */
    public void writeByteArray(byte[] b, int fieldId) {
        setOutputField(fieldId);
        writeByteArray(b);
    }

    protected abstract void writeByteArray(byte[] b);

    /**
     * Write an object into the parcelable as a field.
     */
    public void writeVersionedParcelable(VersionedParcelable p, int fieldId) {
        setOutputField(fieldId);
        writeVersionedParcelable(p);
    }

    /**
     * Does nothing in this class.
     */
    public void setSerializationFlags(boolean allowSerialization, boolean ignoreParcelables) {
    }

    /**
     * Write a versioned parcelable into the parcelable object.
     */
    protected void writeVersionedParcelable(VersionedParcelable p) {
        // Null is written as a null string. On read, readVersionedParcelable sees a null name and
        // returns null without creating a child parcel.
        if (p == null) {
            writeString(null);
        } else {
            writeVersionedParcelableCreator(p);
            // The object's fields go into a child parcel, so their ids are independent of the
            // enclosing object's. closeField on the child closes the child's last open field.
            VersionedParcel subParcel = createSubParcel();
            writeToParcel(p, subParcel);
            subParcel.closeField();
        }
    }

    /**
     * Reflection failures become RuntimeException. A RuntimeException thrown inside write is
     * rethrown as is rather than wrapped.
     */
    protected <T extends VersionedParcelable> void writeToParcel(T val, VersionedParcel out) {
        try {
            Method m = getWriteMethod(val.getClass());
            m.invoke(null, val, out);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(
                    "VersionedParcel encountered " + "IllegalAccessException", e);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new RuntimeException("VersionedParcel encountered "
                    + "InvocationTargetException", e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("VersionedParcel encountered " + "NoSuchMethodException", e);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(
                    "VersionedParcel encountered " + "ClassNotFoundException", e);
        }
    }

    /**
     * Creates the child parcel used for a nested VersionedParcelable, both when writing and when
     * reading.
     */
    protected abstract VersionedParcel createSubParcel();

    /**
     * Called when writing the object, we save the field id in order to check that it matches
     */
    protected abstract void setOutputField(int fieldId);

    /**
     * Called when closing a field. After writing the field in a subclass, if it has been written
     * into a parcelable, it has to be correctly closed there (e.g. by writing its size at the previously
     * saved position)
     */
    protected abstract void closeField();

    /**
     * Read a boolean field from the parcelable object.
     *
     * @param def     The default value to return in case the field is not found.
     * @param fieldId The field identifier to check and read the boolean from.
     * @return the boolean read from the field or def if it is not found.
     */
    public boolean readBoolean(boolean def, int fieldId) {
        // An absent field yields def, so data written without that field can still be read.
        return !readField(fieldId) ? def : readBoolean();
    }

    protected abstract boolean readBoolean();

    /**
     * Read an array of bytes field from the parcelable object.
     *
     * @param def     The default value to return in case the field is not found.
     * @param fieldId The field identifier to check and read the array from.
     * @return the array of bytes read from the field or def if it is not found.
     */
    public byte[] readByteArray(byte[] def, int fieldId) {
        if (!readField(fieldId)) {
            return def;
        }
        return this.readByteArray();
    }

    protected abstract byte[] readByteArray();

    /**
     * Read a CharSequence field from the parcelable object.
     *
     * @param def     The default value to return in case the field is not found.
     * @param fieldId The field identifier to check and read the CharSequence from.
     * @return the CharSequence read from the field or def if it is not found.
     */
    public CharSequence readCharSequence(CharSequence def, int fieldId) {
        return !readField(fieldId) ? def : readCharSequence();
    }

    protected abstract CharSequence readCharSequence();

    /**
     * Read an object from the parcelable.
     */
    protected <T extends VersionedParcelable> T readVersionedParcelable() {
        // Mirrors writeVersionedParcelable: first the Parcelizer name, then the object's fields
        // from a child parcel.
        String name = readString();
        if (name == null) {
            return null;
        }
        return readFromParcel(name, createSubParcel());
    }

    protected <T extends VersionedParcelable> T readFromParcel(String name, VersionedParcel reader) {
        try {
            Method m = getReadMethod(name);
            Object result = m.invoke(null, reader);
            // The cast is unchecked; a type mismatch surfaces as ClassCastException where the
            // caller assigns the result.
            T _result = (T) result;
            return _result;
        } catch (IllegalAccessException e) {
            throw new RuntimeException(
                    "VersionedParcel encountered " + "IllegalAccessException", e);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            } else {
                throw new RuntimeException("VersionedParcel encountered "
                        + "InvocationTargetException", e);
            }
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("VersionedParcel encountered " + "NoSuchMethodException", e);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(
                    "VersionedParcel encountered " + "ClassNotFoundException", e);
        }
    }

    /**
     * Read an integer field from the parcelable object.
     *
     * @param def     The default value to return in case the field is not found.
     * @param fieldId The field identifier to check and read the integer from.
     * @return the integer read from the field or def if it is not found.
     */
    public int readInt(int def, int fieldId) {
        return !readField(fieldId) ? def : readInt();
    }

    protected abstract int readInt();

    public <T extends Parcelable> T readParcelable(T def, int fieldId) {
        return !readField(fieldId) ? def : readParcelable();
    }

    protected abstract <T extends Parcelable> T readParcelable();

    /**
     * Read a string field from the parcelable object.
     *
     * @param def     The default value to return in case the field is not found.
     * @param fieldId The field identifier to check and read the string from.
     * @return the string read from the field or def if it is not found.
     */
    public String readString(String def, int fieldId) {
        return !readField(fieldId) ? def : readString();
    }

    protected abstract String readString();

    /**
     * Read a versioned parcelable object field from the parcelable object.
     *
     * @param def     The default value to return in case the field is not found.
     * @param fieldId The field identifier to check and read the object from.
     * @return the object read from the field or def if it is not found.
     */
    public <T extends VersionedParcelable> T readVersionedParcelable(T def,
                                               int fieldId) {
        return !readField(fieldId) ? def : readVersionedParcelable();
    }

    /**
     * Check if a field is stored in the parcelable object.
     *
     * @param fieldId The field identifier to check
     * @return boolean True if it is inside the parcelable, false otherwise
     */
    protected abstract boolean readField(int fieldId);

    /**
     * @return true if the parcelable is streamable
     */
    public boolean isStream() {
        return false;
    }

}
