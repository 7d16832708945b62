package de.eq3.lib.util.dynamics;

/** Temporärer Holder, der über seine getInstance-Methode ein Objekt zurück gibt,
 * welches anschließnd über die setObject Methode mit Objekten gefüllt werden kann, und
 * über die getObject Methode zu erhalten ist.
 */
public class InstanceHolder<T> {

    private T object;
    private static InstanceHolder instance;

    private InstanceHolder() {
    }

    public static synchronized InstanceHolder getInstance() {
        if (instance == null) {
            instance = new InstanceHolder();
        }

        return instance;
    }

    public void setObject(T object) {
        this.object = object;
    }

    public T getObject() {
        return this.object;
    }
}
