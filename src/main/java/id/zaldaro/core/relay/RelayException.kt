package id.zaldaro.core.relay

import java.io.IOException

/** Failure talking to the relay server; the message is shown to the user. */
class RelayException(message: String, cause: Throwable? = null) : IOException(message, cause)
