/*
 * The four instrument kinds that analytics code can name.
 */
package analytics

enum class InstrumentType {
    UPI_DIRECT,
    PPE_DIRECT,
    FLASHPE,
    ACCOUNT
}
