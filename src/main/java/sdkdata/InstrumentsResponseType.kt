/*
 * The kinds of answer that a saved-instruments lookup can produce.
 */
package sdkdata

enum class InstrumentsResponseType {
    CONSENT_NOT_GRANTED,
    SAVED_INSTRUMENTS,
    UNEXPECTED
}
