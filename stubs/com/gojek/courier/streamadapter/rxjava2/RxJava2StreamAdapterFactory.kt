// Stand-in for Courier's RxJava 2 stream adapter (com.gojek.courier.streamadapter.rxjava2): makes
// a subscription into an io.reactivex.Observable.
package com.gojek.courier.streamadapter.rxjava2

import io.reactivex.Observable

class RxJava2StreamAdapterFactory {
    /** [start] begins delivering values to the function it is given and returns how to stop. */
    fun <T : Any> adapt(start: (emit: (T) -> Unit) -> () -> Unit): Observable<T> =
        Observable.create { emitter ->
            val stop = start { emitter.onNext(it) }
            emitter.setCancellable { stop() }
        }
}
