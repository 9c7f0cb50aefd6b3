package flipboard.toolbox.rx

import rx.Observable
import rx.subjects.PublishSubject

/**
 * Hands each posted event to everyone subscribed to [events] at that moment. Posting is
 * thread-safe.
 */
class EventBus<T> {
    private val subject = PublishSubject.create<T>().toSerialized()

    fun post(event: T) {
        subject.onNext(event)
    }

    fun events(): Observable<T> = subject.asObservable()
}
