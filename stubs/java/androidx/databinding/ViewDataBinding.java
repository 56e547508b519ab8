// Stand-in for the data-binding runtime (androidx.databinding:databinding-runtime), which the
// registry does not serve: the type that mappers return for a bound layout.
package androidx.databinding;

public abstract class ViewDataBinding {
}
