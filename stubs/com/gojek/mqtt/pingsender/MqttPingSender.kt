// Stand-in for the Courier MQTT client's ping sender (com.gojek.mqtt.pingsender): a plain token,
// since Paho sends the keep-alive pings itself.
package com.gojek.mqtt.pingsender

class MqttPingSender
