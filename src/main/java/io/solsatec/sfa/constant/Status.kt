/*
 * The engine service's states; a failed start goes from Starting to Stopping.
 */
package io.solsatec.sfa.constant

enum class Status {
    Stopped,
    Starting,
    Started,
    Stopping,
}
