/*
 * Adds the app package's mapper to this merged mapper when it is built, so lookups here also reach
 * that mapper's layouts.
 */
package androidx.databinding;

/**
 * The app-level mapper that DataBindingUtil loads by this name (the data-binding compiler would
 * generate it): it merges the app's mapper, which brings the library adapters' mapper with it.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new welbemex.kurogo.DataBinderMapperImpl());
  }
}
