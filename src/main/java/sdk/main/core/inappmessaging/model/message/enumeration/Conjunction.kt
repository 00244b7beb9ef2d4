/*
 * Lists the two logical joins, AND and OR, as enum constants.
 */
package sdk.main.core.inappmessaging.model.message.enumeration

enum class Conjunction {
    AND, OR
}
