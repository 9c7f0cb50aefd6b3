package flipboard.toolbox

import rx.Emitter
import rx.Observable
import rx.functions.Action1
import rx.schedulers.Schedulers

/**
 * An Observable whose subscription runs [body] with an emitter; an exception thrown by [body]
 * ends the stream with onError.
 */
fun <T> createObservable(mode: Emitter.BackpressureMode, body: (Emitter<T>) -> Unit): Observable<T> {
    return Observable.create(Action1<Emitter<T>> { emitter ->
        try {
            body(emitter)
        } catch (e: Exception) {
            emitter.onError(e)
        }
    }, mode)
}

/** Compares the text of the two, null-safely. */
fun textEquals(a: CharSequence?, b: CharSequence?): Boolean = a?.toString() == b?.toString()

/** Makes the network call of [observable] on the I/O scheduler, off the caller's thread. */
fun <T> wrapRequest(observable: Observable<T>): Observable<T> = observable.subscribeOn(Schedulers.io())

/** Reads the blocking stream behind [observable] on the I/O scheduler, off the caller's thread. */
fun <T> wrapStream(observable: Observable<T>): Observable<T> = observable.subscribeOn(Schedulers.io())
