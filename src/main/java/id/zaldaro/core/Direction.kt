/*
 * Marks a transfer entry as outgoing (Send, set by sendVia) or incoming (Receive, set by
 * awaitDecision).
 */
package id.zaldaro.core

enum class Direction {
    Send,
    Receive,
}
