package host

/**
 * The activity that hosts the payment page and answers its bridges.
 */
interface ActivityHost
