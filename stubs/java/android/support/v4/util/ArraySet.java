// Stand-in for the Android support library's ArraySet: hands the work to the framework's
// android.util.ArraySet (which is final, so it is wrapped rather than extended).
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.Iterator;

public class ArraySet<E> extends AbstractSet<E> {

    private final android.util.ArraySet<E> set = new android.util.ArraySet<E>();

    @Override
    public boolean add(E value) {
        return set.add(value);
    }

    @Override
    public boolean contains(Object value) {
        return set.contains(value);
    }

    @Override
    public boolean remove(Object value) {
        return set.remove(value);
    }

    @Override
    public Iterator<E> iterator() {
        return set.iterator();
    }

    @Override
    public int size() {
        return set.size();
    }
}
