package flipboard.toolbox;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ObservableUtil {
    /** Delivers the results on the Android main thread. */
    public static <T> Observable<T> observeOnMain(Observable<T> observable) {
        return observable.observeOn(AndroidSchedulers.mainThread());
    }

    /** Does the work of the subscription on the I/O scheduler. */
    public static <T> Observable<T> subscribeOnIo(Observable<T> observable) {
        return observable.subscribeOn(Schedulers.io());
    }
}
