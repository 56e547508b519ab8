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
    protected final ArrayMap<String, Method> ʻ;
    /**
     * Write methods, cached by the parcelable's class name rather than the Parcelizer's.
     */
    protected final ArrayMap<String, Method> ʼ;
    /**
     * Parcelizer classes, cached by the parcelable's class name.
     */
    protected final ArrayMap<String, Class> ʽ;

    public VersionedParcel(ArrayMap<String, Method> readCache,
                           ArrayMap<String, Method> writeCache,
                           ArrayMap<String, Class> parcelizerCache) {
        ʻ = readCache;
        ʼ = writeCache;
        ʽ = parcelizerCache;
    }

    /**
     * Resolves <package>.<SimpleName>Parcelizer through the parcelable's own class loader, without
     * initializing it. Example: a.b.Foo maps to a.b.FooParcelizer; a nested Outer.Inner maps to
     * a.b.InnerParcelizer, because getSimpleName drops the outer name.
     */
    private Class ʽ(Class<? extends VersionedParcelable> parcelable) throws ClassNotFoundException {
        Class cls = ʽ.get(parcelable.getName());
        if (cls == null) {
            String name = String.format("%s.%sParcelizer", parcelable.getPackage().getName(),
                    parcelable.getSimpleName());
            cls = Class.forName(name, false, parcelable.getClassLoader());

            ʽ.put(parcelable.getName(), cls);
        }
        return cls;
    }

    // Return the read method of the named Parcelizer class.
    private Method ʾ(String name) throws ClassNotFoundException, NoSuchMethodException {
        Method result = ʻ.get(name);
        if (result == null) {
            // the timestamp is taken but not used
            System.currentTimeMillis();

            // The name comes from the stream and is resolved through this class's loader, not the
            // loader of the type that wrote it.
            Class cls = Class.forName(name, true, VersionedParcel.class.getClassLoader());

            // Expects a static read(VersionedParcel); י invokes it with a null receiver.
            result = cls.getDeclaredMethod("read", VersionedParcel.class);
            ʻ.put(name, result);
        }
        return result;
    }

    // Return the write method for the parcelable.
    // It is looked up on the Parcelizer class of the parcelable.
    private Method ʿ(Class cls) throws ClassNotFoundException, NoSuchMethodException {
        Method result = ʼ.get(cls.getName());
        if (result == null) {
            Class klass = ʽ(cls);
            // the timestamp is taken but not used
            System.currentTimeMillis();

            // The first parameter must be the exact runtime class. A write declared for a
            // supertype is not found and gives NoSuchMethodException.
            result = klass.getDeclaredMethod("write", cls, VersionedParcel.class);
            ʼ.put(cls.getName(), result);
        }
        return result;
    }

    // Writes the name of the Parcelizer class of val
    private void ˏˏ(VersionedParcelable val) {
        // The name written is the Parcelizer's, which ᵢ later passes to ʾ. A missing Parcelizer is
        // rethrown unchecked with the class name.
        Class klass;
        try {
            klass = ʽ(val.getClass());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(val.getClass().getSimpleName() + " does not have a Parcelizer", e);
        }
        ˆˆ(klass.getName());
    }

    /**
     * Write a CharSequence into the parcelable as a field.
     */
    public void ʽʽ(CharSequence cs, int fieldId) {
        // Every field is a header from ﹳ followed by the value; the writers below repeat this
        // pattern.
        ﹳ(fieldId);
        ʻʻ(cs);
    }

    protected abstract void ʻʻ(CharSequence cs);

    /**
     * Write a integer value into the parcelable as a field.
     */
    public void ʿʿ(int i, int fieldId) {
        ﹳ(fieldId);
        ʼʼ(i);
    }

    protected abstract void ʼʼ(int i);

    /**
     * Write a Parcelable value into the parcelable as a field.
     */
    public void ــ(Parcelable p, int fieldId) {
        ﹳ(fieldId);
        ʾʾ(p);
    }

    protected abstract void ʾʾ(Parcelable p);

    /**
     * Write a string value into the parcelable as a field.
     */
    public void ˉˉ(String s, int fieldId) {
        ﹳ(fieldId);
        ˆˆ(s);
    }

    protected abstract void ˆˆ(String s);

    /**
     * Write a boolean value into the parcelable as a field.
     */
    public void ﾞﾞ(boolean val, int fieldId) {
        ﹳ(fieldId);
        ﾞ(val);
    }

    protected abstract void ﾞ(boolean val);

    /**
     * Write an array of bytes into the parcelable as a field.
     */
    public void ᴵᴵ(byte[] b, int fieldId) {
        ﹳ(fieldId);
        ᐧᐧ(b);
    }

    protected abstract void ᐧᐧ(byte[] b);

    /**
     * Write an object into the parcelable as a field.
     */
    public void ˊˊ(VersionedParcelable p, int fieldId) {
        ﹳ(fieldId);
        ˋˋ(p);
    }

    /**
     * Does nothing in this class.
     */
    public void ﹶ(boolean allowSerialization, boolean ignoreParcelables) {
    }

    /**
     * Write a versioned parcelable into the parcelable object.
     */
    protected void ˋˋ(VersionedParcelable p) {
        // Null is written as a null string. On read, ᵢ sees a null name and returns null without
        // creating a child parcel.
        if (p == null) {
            ˆˆ(null);
        } else {
            ˏˏ(p);
            // The object's fields go into a child parcel, so their ids are independent of the
            // enclosing object's. ʻ on the child closes the child's last open field.
            VersionedParcel subParcel = ʼ();
            ˈˈ(p, subParcel);
            subParcel.ʻ();
        }
    }

    /**
     * Reflection failures become RuntimeException. A RuntimeException thrown inside write is
     * rethrown as is rather than wrapped.
     */
    protected <T extends VersionedParcelable> void ˈˈ(T val, VersionedParcel out) {
        try {
            Method m = ʿ(val.getClass());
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
    protected abstract VersionedParcel ʼ();

    /**
     * Called when writing the object, we save the field id in order to check that it matches
     */
    protected abstract void ﹳ(int fieldId);

    /**
     * Called when closing a field. After writing the field in a subclass, if it has been written
     * into a parcelable, it has to be correctly closed there (e.g. by writing its size at the previously
     * saved position)
     */
    protected abstract void ʻ();

    /**
     * Read a boolean field from the parcelable object.
     *
     * @param def     The default value to return in case the field is not found.
     * @param fieldId The field identifier to check and read the boolean from.
     * @return the boolean read from the field or def if it is not found.
     */
    public boolean ˉ(boolean def, int fieldId) {
        // An absent field yields def, so data written without that field can still be read.
        return !ˑ(fieldId) ? def : ˈ();
    }

    protected abstract boolean ˈ();

    /**
     * Read an array of bytes field from the parcelable object.
     *
     * @param def     The default value to return in case the field is not found.
     * @param fieldId The field identifier to check and read the array from.
     * @return the array of bytes read from the field or def if it is not found.
     */
    public byte[] ˋ(byte[] def, int fieldId) {
        if (!ˑ(fieldId)) {
            return def;
        }
        return this.ˊ();
    }

    protected abstract byte[] ˊ();

    /**
     * Read a CharSequence field from the parcelable object.
     *
     * @param def     The default value to return in case the field is not found.
     * @param fieldId The field identifier to check and read the CharSequence from.
     * @return the CharSequence read from the field or def if it is not found.
     */
    public CharSequence ˏ(CharSequence def, int fieldId) {
        return !ˑ(fieldId) ? def : ˎ();
    }

    protected abstract CharSequence ˎ();

    /**
     * Read an object from the parcelable.
     */
    protected <T extends VersionedParcelable> T ᵢ() {
        // Mirrors ˋˋ: first the Parcelizer name, then the object's fields from a child parcel.
        String name = ᵎ();
        if (name == null) {
            return null;
        }
        return י(name, ʼ());
    }

    protected <T extends VersionedParcelable> T י(String name, VersionedParcel reader) {
        try {
            Method m = ʾ(name);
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
    public int ٴ(int def, int fieldId) {
        return !ˑ(fieldId) ? def : ـ();
    }

    protected abstract int ـ();

    public <T extends Parcelable> T ᴵ(T def, int fieldId) {
        return !ˑ(fieldId) ? def : ᐧ();
    }

    protected abstract <T extends Parcelable> T ᐧ();

    /**
     * Read a string field from the parcelable object.
     *
     * @param def     The default value to return in case the field is not found.
     * @param fieldId The field identifier to check and read the string from.
     * @return the string read from the field or def if it is not found.
     */
    public String ᵔ(String def, int fieldId) {
        return !ˑ(fieldId) ? def : ᵎ();
    }

    protected abstract String ᵎ();

    /**
     * Read a versioned parcelable object field from the parcelable object.
     *
     * @param def     The default value to return in case the field is not found.
     * @param fieldId The field identifier to check and read the object from.
     * @return the object read from the field or def if it is not found.
     */
    public <T extends VersionedParcelable> T ⁱ(T def,
                                               int fieldId) {
        return !ˑ(fieldId) ? def : ᵢ();
    }

    /**
     * Check if a field is stored in the parcelable object.
     *
     * @param fieldId The field identifier to check
     * @return boolean True if it is inside the parcelable, false otherwise
     */
    protected abstract boolean ˑ(int fieldId);

    /**
     * @return true if the parcelable is streamable
     */
    public boolean ˆ() {
        return false;
    }

}
