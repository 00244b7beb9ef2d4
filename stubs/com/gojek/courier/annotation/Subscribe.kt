// Stand-in for the Courier library's service annotations (com.gojek.courier.annotation), as
// MqttCourierService uses them.
package com.gojek.courier.annotation

import com.gojek.courier.QoS

/** The method subscribes to [topic]; a {name} in it is filled from the argument marked @Path("name"). */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class Subscribe(val topic: String, val qos: QoS = QoS.ZERO)

@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class Path(val value: String)
