package android.databinding;

/**
 * The mapper that the runtime's DataBindingUtil loads: this app's mapper, which brings in the
 * mappers of its dependencies (the adapters library and care_android_sdk).
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new de.lorbevex.ekz.onleihe.DataBinderMapperImpl());
  }
}
