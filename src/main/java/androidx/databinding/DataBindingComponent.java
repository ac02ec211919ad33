package androidx.databinding;

/**
 * The component interface the data-binding compiler would generate; it lists the getters of
 * instance binding adapters, and the app has none.
 */
public interface DataBindingComponent {
}
