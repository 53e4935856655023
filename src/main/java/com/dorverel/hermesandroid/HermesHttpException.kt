/*
 * Carries an HTTP status code and response body, with a message built by HermesErrorText.http.
 */
package com.dorverel.hermesandroid

class HermesHttpException(val code: Int, val body: String) : Exception(HermesErrorText.http(code, body))
