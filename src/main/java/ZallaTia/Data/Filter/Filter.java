/*
 * Base for filters that test one object at a time and apply that test lazily to a sequence. The
 * constructor stores the mapping, the unwrapped filter value and the grouping mapping, then calls
 * the subclass initialize hook. FilterIterator reads the source only as far as the next element
 * for which passes returns true.
 */
package ZallaTia.Data.Filter;

import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Common.FilterValue;

import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class Filter<T> {
    private final String _mapping;
    protected final Object _filterValue;
    protected final String _groupingLevelMapping;

    public Filter(String mapping, FilterValue filterValue, String groupingLevelMapping) {
        _mapping = mapping;
        _filterValue = filterValue.getValue();
        _groupingLevelMapping = groupingLevelMapping;
        // Runs before any subclass constructor body or field initializer. So initialize may rely
        // only on fields set here, and any subclass field it assigns must have no initializer of
        // its own.
        initialize();
    }

    public Iterable<T> filter(final Iterable<T> iterable){
        return new Iterable<T>() {
            @Override
            public Iterator<T> iterator() {
                // Each call builds a new filtering iterator. If that fails, the exception goes to
                // ExceptionHandler and null is returned.
                try {
                    return filter(iterable.iterator());
                } catch (Exception ex) {
                    ExceptionHandler.handleException(ex);
                    return null;
                }
            }
        };
    }

    private class FilterIterator implements Iterator<T> {
        private final Iterator<T> iterator;
        private T next;

        private FilterIterator(final Iterator<T> iterator) throws Exception {
            this.iterator = iterator;
            // Looks ahead at construction, so the first matching element is already known before
            // hasNext is called.
            toNext();
        }

        public boolean hasNext(){
            return (next != null);
        }

        public T next(){
            T current = next;
            if (current == null) throw new NoSuchElementException();

            try {
                // If finding the following match throws, the element already found is not
                // returned, and NoSuchElementException is thrown instead.
                toNext();
                return current;
            } catch (Exception e) {
                throw new NoSuchElementException();
            }
        }

        public void remove(){
            throw new UnsupportedOperationException();
        }

        private void toNext() throws Exception {
            this.next = null;
            while (iterator.hasNext()) {
                T entity = iterator.next();
                // Null elements are skipped, which leaves null free to mean "no more elements" in
                // hasNext.
                if (entity != null && passes(entity)) {
                    next = entity;
                    break;
                }
            }
        }
    }
    public Iterator<T> filter(final Iterator<T> iterator) throws Exception {
        return new FilterIterator(iterator);
    }

    public Object getFilterValue() {
        return _filterValue;
    }

    public String getMapping() {
        return _mapping;
    }

    protected abstract void initialize();

    public abstract boolean passes(T obj) throws Exception;
}
