/*
 * Carries the HTTP status code; the message keeps at most 300 body characters.
 */
package cc.zallarex.essensplan.data

class HttpException(val code: Int, body: String) :
    Exception("HTTP $code: ${body.take(300)}")
