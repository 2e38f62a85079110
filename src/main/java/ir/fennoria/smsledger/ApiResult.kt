/*
 * Holds either a value or an error tag, plus requestCode's retry delay.
 */
package ir.fennoria.smsledger

class ApiResult<T>(val value: T?, val error: String? = null, val retryAfter: Int = 0)
