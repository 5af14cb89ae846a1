/*
 * Defines the same seven result constants, ending with the two multi-date OCR cases.
 */
package com.fendelin.autoid.sdk.dx.scan;

public enum DecodeResult$Result {
   SUCCESS,
   ALERT,
   TIMEOUT,
   CANCELED,
   FAILED,
   OCR_MULTI_DATES,
   OCR_MULTI_DATES_ALERT;
}
