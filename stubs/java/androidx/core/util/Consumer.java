// Stand-in for AndroidX core's Consumer (AndroidX is not served by the registries here).
package androidx.core.util;

public interface Consumer<T> {
    void accept(T t);
}
