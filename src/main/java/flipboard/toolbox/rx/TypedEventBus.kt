package flipboard.toolbox.rx

import rx.Observable
import rx.subjects.PublishSubject

/**
 * An event bus whose events each carry a type [T] (usually an enum). Posting is thread-safe.
 */
class TypedEventBus<E : TypedEventBus.Event<T>, T> {
    open class Event<T>(val type: T)

    private val subject = PublishSubject.create<E>().toSerialized()

    fun post(event: E) {
        subject.onNext(event)
    }

    fun events(): Observable<E> = subject.asObservable()

    /** The events of the given types. */
    fun ofTypes(vararg types: T): Observable<E> = events().filter { it.type in types }
}
