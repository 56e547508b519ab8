// Stand-in for the data-binding runtime (androidx.databinding:databinding-runtime), which the
// registry does not serve: the component type that binders receive.
package androidx.databinding;

public interface DataBindingComponent {
}
