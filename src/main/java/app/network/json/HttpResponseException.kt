package app.network.json

/**
 * HttpResponseException is thrown by ServerClient if a request does not succeed.
 */
class HttpResponseException(response: HttpStatus) : Throwable(
        if (response.payloadTooLarge)
            "Payload is too large, batch size has exceeded server's limit for batch size."
        else
            "A HTTP error occurred."
)
