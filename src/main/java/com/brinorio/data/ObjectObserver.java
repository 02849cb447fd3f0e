/*
 * Receives saved objects as data and deleted ones as references.
 */
package com.brinorio.data;

public interface ObjectObserver {

    void objectSaved(ObjectData data);

    void objectDeleted(ObjectReference reference);
}
