/*
 * Defines seven result constants: success, alert, timeout, cancel, failure and two OCR cases.
 */
package com.fendelin.autoid.sdk.a700.scan;

public enum DecodeResult$Result {
   SUCCESS,
   ALERT,
   TIMEOUT,
   CANCELED,
   FAILED,
   OCR_MULTI_DATES,
   OCR_MULTI_DATES_ALERT;
}
