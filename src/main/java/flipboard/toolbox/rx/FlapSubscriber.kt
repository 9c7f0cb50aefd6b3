package flipboard.toolbox.rx

import rx.Subscriber

/**
 * A subscriber that ignores whatever it is not overridden for, errors included.
 */
open class FlapSubscriber<T> : Subscriber<T>() {
    override fun onNext(t: T) {
    }

    override fun onError(e: Throwable) {
    }

    override fun onCompleted() {
    }
}
