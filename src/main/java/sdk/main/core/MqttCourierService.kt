package sdk.main.core

import com.gojek.courier.QoS
import com.gojek.courier.annotation.Path
import com.gojek.courier.annotation.Subscribe
import io.reactivex.Observable
import sdk.main.core.inappmessaging.model.message.IAMMessage

/** The in-app topic's payload is a JSON array of IAMMessage. */
interface MqttCourierService {
    /**
     * QoS 2 asks for exactly-once delivery; the broker delivers at the lower of this and the
     * publisher's QoS.
     */
    @Subscribe(topic = "{topic}", qos = QoS.TWO)
    fun subscribe(@Path("topic") topic: String): Observable<List<IAMMessage>>
}
